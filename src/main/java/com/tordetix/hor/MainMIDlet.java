/*
 * Entry point that creates the Game, makes it the current display and runs it on its own thread,
 * then passes platform pause and resume calls on to it.
 */
package com.tordetix.hor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Game;

public class MainMIDlet extends MIDlet
{
    public Game canvas;       // 核心引擎
    public static MainMIDlet instance;     // 单例引用
    public static boolean paused = false;  // 暂停状态标记
    public Thread gameThread;  // 游戏线程，置空即退出

    public MainMIDlet()    // 构造函数
    {
		  instance = this;
        canvas = new Game(this);     // 初始化游戏画布
		  Display.getDisplay(this).setCurrent(canvas); // 设置显示画布
        (gameThread = new Thread(canvas)).start();  // 启动游戏线程
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException    // 销毁应用
    {
		// Once canvas is null, later pause and resume calls skip the game.
		canvas = null;    // 释放引擎资源
    }

    public void pauseApp()    // 暂停应用
    {
        if (canvas != null) canvas.pauseGame(0);
        paused = true;   // 更新暂停状态
    }

    public void startApp() throws MIDletStateChangeException    // 恢复应用
    {
        // The paused flag stops the first startApp, which comes right after construction, from
        // calling resumeGame.
        if (canvas != null && paused) canvas.resumeGame(0, 0);
        paused = false;  // 重置暂停状态
    }
}
