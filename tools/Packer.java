// Build tool, not packed into the game: packs a readable package source into the container that
// GameScreen.parseResource reads. Usage: java tools/Packer.java SOURCE TARGET [SOURCE TARGET ...]
//
// Source lines: "#" comments; "res" starts the resource block, "page NAME" a page; then values:
// b:N byte, s:N short, i:N int, "r:0110" one byte a digit, "t: text" the rest of the line as UTF,
// p:W,H,RRGGBB[,RRGGBB...] a PNG of one W x H cell a colour, side by side.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class Packer {
	public static void main(String[] args) throws IOException {
		for (int a = 0; a + 1 < args.length; a += 2)
			Files.write(Paths.get(args[a + 1]), pack(Files.readAllLines(Paths.get(args[a]), StandardCharsets.UTF_8)));
	}

	static byte[] pack(List<String> lines) throws IOException {
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		List<String> names = new ArrayList<>();
		List<ByteArrayOutputStream> pages = new ArrayList<>();
		DataOutputStream out = new DataOutputStream(res);
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("page ")) {
				names.add(line.substring(5).trim());
				pages.add(new ByteArrayOutputStream());
				out = new DataOutputStream(pages.get(pages.size() - 1));
			} else if (line.startsWith("t:")) {
				out.writeUTF(line.substring(2).trim());
			} else if (!line.equals("res")) {
				for (String token : line.split("\\s+")) {
					String v = token.substring(2);
					switch (token.charAt(0)) {
					case 'b': out.writeByte(Integer.parseInt(v)); break;
					case 's': out.writeShort(Integer.parseInt(v)); break;
					case 'i': out.writeInt(Integer.parseInt(v)); break;
					case 'r': for (char c : v.toCharArray()) out.writeByte(c - '0'); break;
					case 'p': {
						String[] p = v.split(",");
						int w = Integer.parseInt(p[0]), h = Integer.parseInt(p[1]);
						BufferedImage image = new BufferedImage(w * (p.length - 2), h, BufferedImage.TYPE_INT_RGB);
						for (int x = 0; x < image.getWidth(); x++)
							for (int y = 0; y < h; y++)
								image.setRGB(x, y, Integer.parseInt(p[2 + x / w], 16));
						ImageIO.write(image, "png", out);
					} break;
					default: throw new IOException("bad value " + token);
					}
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream pkg = new DataOutputStream(bytes);
		pkg.writeBytes("RPG");
		pkg.writeByte(0);
		pkg.writeInt(0);
		pkg.writeShort(0);
		pkg.writeShort(0);
		pkg.writeShort(res.size());
		res.writeTo(pkg);
		pkg.writeShort(0);
		pkg.writeShort(names.size());
		for (String name : names)
			pkg.writeUTF(name);
		for (ByteArrayOutputStream page : pages) {
			pkg.writeShort(page.size());
			page.writeTo(pkg);
		}
		byte[] data = bytes.toByteArray();
		int length = data.length;
		data[4] = (byte) (length >> 24);
		data[5] = (byte) (length >> 16);
		data[6] = (byte) (length >> 8);
		data[7] = (byte) length;
		// The first unread short zeroes both XOR lanes of GameScreen.checksum.
		for (int i = 0; i < data.length; i++)
			if (i != 8 && i != 9)
				data[8 + (i & 1)] ^= data[i];
		return data;
	}
}
