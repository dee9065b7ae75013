/*
 * Draws strings with glyphs cut from one font image. The image holds 12x12 glyphs for a fixed list
 * of characters, read left to right and row by row, followed by 6-pixel-wide glyphs for digits and
 * punctuation. For each character, drawText asks glyphFor for the pixels. glyphFor also sets the
 * shared useDigitGlyphs flag that drawText then reads to pick the advance. Pixels are recoloured
 * unless the colour is 0xFFFF33. Characters with no glyph fall back to the system font. textWidth
 * uses the same width rules so text can be measured before it is drawn.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    private Hashtable glyphs;
    // 12px height; 各种字符宽度
	private int[][] digitGlyphs; // 6px wide for digit-like characters (stored separately)
	private boolean useDigitGlyphs = false;
    
    public BitmapFont() {
        try {
            glyphs = new Hashtable();

			// 主体内容
			Image fontImg = Image.createImage("/font.png");
			final int w = 12, h = 12;
			int ox = 0, oy = 0; 
			char[] chars = "开始游戏继续设置帮助热键关于退出音乐技可分配点数效振动难度入门级熟练专家调整骨灰人物天生子属性装备特价格查看行囊功存选项要求等体质力量身手毅命内攻击防御闪躲速气经验金钱准单斧弯月双头狂战士豪猛禽银刃斩首荣光之神帽军盔高螺旋骷髅白恶魔面具骸罩布甲皮锁华丽链炎海妖壳地狱阴影铠圣靴重鲨飞龙场巨镜化极小药大法丸其它加无脚敏愤支铁衫变晕心风更合理利增害与率成鬼魂逃避或从得到线索有的敌将使提并暂时烈转能别保中杰盖锻需伤眩，：。".toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int[] glyph = new int[w * h];
				fontImg.getRGB(glyph, 0, w, ox, oy, w, h);
				glyphs.put(new Character(chars[i]), glyph);
	
				ox += w;
				// When a row of the image is used up, reading moves down one 12-pixel row. For
				// example, with a 120-pixel-wide image the eleventh character starts at (0, 12).
				if (ox >= fontImg.getWidth()) {
				    ox = 0;
				    oy += h;
				}
			}

			// 数字部分单独处理：每个字符宽度 6px，并单独创建数字表
			String digitsSet = "1234567890+-*#><!=%:\"';.,/[]{}";
			// Each digit glyph is 6x12, so w*h/2 = 72 ints. Reading continues from the ox, oy
			// where the main loop stopped.
			digitGlyphs = new int[digitsSet.length()][w * h / 2];
			for (int i = 0; i < digitsSet.length(); i++) {
				fontImg.getRGB(digitGlyphs[i], 0, 6, ox, oy, 6, h);
				ox += 6;
			}
        }
        catch (Exception e) {
        }            	
    }
    
	// 绘制文本
	public void drawText(Graphics g, String s, int x, int y, int color) {
	    for (int i = 0; i < s.length(); i++) {
	        char c = s.charAt(i);
	        int[] glyph = glyphFor(c, color);
			// This must follow glyphFor, which has just set useDigitGlyphs for c. For example, '7'
			// advances 6 and '开' advances 12.
			int charWidth = useDigitGlyphs ? 6 : 12;
			if (c == ' '){
				charWidth = 3;
			}
	        if (glyph == null) {
	            g.setColor(color);
	            g.drawString(""+c, x, y, Graphics.TOP | Graphics.LEFT);
	        }
			else{
				Image img = Image.createRGBImage(glyph, charWidth, 12, true);
	        	g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			}
	        x += charWidth;
	    } 
	}

	// 获取字符的像素数据或 null（未找到）
	private int[] glyphFor(char ch, int color) {
		int[] src = null;
		if ((ch >= '0' && ch <= '9') || ch == '+' || ch == '-' || ch == '*' || ch == '#' ||
			ch == '>' || ch == '<' || ch == '!' || ch == '=' || ch == '%' || ch == ':' ||
			ch == '"' || ch == '\'' || ch == ';' || ch == '.' || ch == ',' || ch == '/' ||
			ch == '[' || ch == ']' || ch == '{' || ch == '}') {
			String digitsSet = "1234567890+-*#><!=%:\"';.,/[]{}";
			int idx = digitsSet.indexOf(ch);
			if (idx >= 0) {
				src = digitGlyphs[idx];
			}
			useDigitGlyphs = true;
		} else {
			src = (int[]) glyphs.get(new Character(ch));
			useDigitGlyphs = false;
		}
		if (src == null) return null;
		// 原色直接返回，不重新着色
		if (color == 0xFFFF33) return src;
		// Every non-transparent pixel becomes the requested colour at full alpha. The change is
		// made on a copy, so the stored glyph is left unchanged.
		int point = color | 0xFF000000;
		int[] pixels = new int[src.length];
		System.arraycopy(src, 0, pixels, 0, src.length);
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFF000000) != 0) {
				pixels[i] = point;
			}
		}
		return pixels;
	}

	// 行高
	public int lineHeight() {
		return 12;
	}

	// 计算字符串像素宽度（根据混合渲染规则）
	public int textWidth(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == ' ') {
				width += 3;
			} else if ((ch >= '0' && ch <= '9') || ch == '+' || ch == '-' || ch == '*' || ch == '#' ||
				ch == '>' || ch == '<' || ch == '!' || ch == '=' || ch == '%' || ch == ':' ||
				ch == '"' || ch == '\'' || ch == ';' || ch == '.' || ch == ',' || ch == '/' ||
				ch == '[' || ch == ']' || ch == '{' || ch == '}') {
				width += 6;
			} else {
				width += 12;
			}
		}
		return width;
	}

}
