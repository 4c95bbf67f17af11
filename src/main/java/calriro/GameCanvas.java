/*
 * Runs a MIDP game screen. A loop thread calls update and then repaint, waiting for each paint to
 * finish and spacing frames at least 80 ms apart. Every frame is drawn into one fixed 360x360
 * offscreen image, and that image is copied to the display. A byte state chooses the logo (-10),
 * the front-end screens (-12) or the BattleScene (-13), and the shared Camera is updated and
 * painted after each of them. Inside state -12, a phase byte chooses between the step-wise loading
 * bar, the main menu, several text pages, the tutorial question, the save list and the delete
 * confirmation. Images are loaded on entering a screen and set to null on leaving it.
 */
package calriro;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The Camera singleton, shared with gameLogic. It is updated after the current scene's update
     * and drawn after the scene's paint.
     */
    private Camera camera;

    /**
     * The offscreen frame. It is always Screen.width by Screen.height (360x360), whatever the real
     * display size is, and paint copies it to the display at 0,0.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * run keeps looping only while isRunning is true and this field still refers to the thread
     * doing the looping.
     */
    private Thread gameThread;
    private boolean isRunning;
    public Runtime runtime;

    /**
     * Shared frame count. Each unpaused update on a 360x360 screen adds one, and it goes back to 0
     * once it passes 10000.
     */
    public static int frameCounter;
    /**
     * The font and its metrics are static, so they are set only by the first instance that is
     * constructed.
     */
    public static Font font;
    public static int chineseCharWidth;
    public static int fontHeight;

    /**
     * -10 is the logo, -12 the front-end screens and -13 the battle. Use setState to change it so
     * that the entry work runs.
     */
    public byte state;
    BattleScene gameLogic;

    private Image loadingBg;
    private Image loadingBar;
    /**
     * loadProgress is the loading step that has been reached. displayProgress is the bar value
     * actually drawn, and it follows loadProgress up to 182.
     */
    private int loadProgress;
    private int displayProgress;
    boolean loadStarted;
    int screenWidth;
    int screenHeight;

    private Image[] logoImages;
    private int logoTimer;
    private Image yesTip;
    private Image noTip;

    /**
     * The front-end sub-screen used while state is -12. enterPhase sets it, and paintPhase,
     * updatePhase and handleKey switch on it.
     */
    private byte phase;

    /**
     * The main-menu entry, from 0 to 6. It picks a frame of menuContent and a branch of
     * menuSelect.
     */
    byte menuIndex;
    private Image titleImage;
    private Image otherBg;
    private Image[] menuContent;
    private Image menuBar;
    private Image[] sureback;
    private Image[] menuTips;
    private Image[] saveBar;
    private Image scrollBg;
    /**
     * The selected save row, from 0 to 2. It is kept in range by clamping, not by wrapping.
     */
    private byte saveSlot;
    /**
     * Offsets of the tiled background. They fall by 4 each frame and wrap back to 0.
     */
    private int scrollX;
    private int scrollY;
    /**
     * exitPrompt turns on the exit dialog. exitDetail picks its second page, which shows the
     * channel text.
     */
    private boolean exitPrompt;
    private boolean exitDetail;

    public GameCanvas() {
        super();
        this.setFullScreenMode(true);
        // The logical screen is fixed at 360x360. isWrongSize stops the game on any other real
        // size.
        Screen.width = 360;
        Screen.height = 360;
        // The real canvas size is kept so that the wrong-size warning can cover the whole display.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.buffer = Image.createImage(Screen.width, Screen.height);
        this.bufferGraphics = this.buffer.getGraphics();
        if (font == null) {
            // Uses the MIDP constants FACE_SYSTEM (0), STYLE_PLAIN (0) and SIZE_SMALL (8).
            font = Font.getFont(0, 0, 8);
            // The width of one CJK character, kept as a layout unit.
            chineseCharWidth = font.charWidth('好');
            fontHeight = font.getHeight();
        }
        this.bufferGraphics.setFont(font);
        // camera must be set before setState below, because setState calls camera.setMenuMode.
        this.camera = Camera.getInstance();
        this.runtime = Runtime.getRuntime();
        this.gameLogic = new BattleScene(this.camera);
        // state starts at 0, so this first setState passes its equality check and runs the logo
        // entry.
        this.setState((byte)-10);
    }

    public final void run() {
        long loopStart = 0;
        long loopEnd = 0;
        long elapsed;
        // Comparing with currentThread lets a thread left over from before a stop exit, even after
        // isRunning is set true again.
        while (this.isRunning && this.gameThread == Thread.currentThread()) {
            loopStart = System.currentTimeMillis();
            this.update();
            this.repaint();
            this.serviceRepaints();
            loopEnd = System.currentTimeMillis();
            elapsed = loopEnd - loopStart;
            // Keep each frame at least 80 ms long.
            if (elapsed < 80) {
                try {
                    Thread.sleep(80 - elapsed);
                }
                catch (InterruptedException ignored) {}
            }
            // When free heap falls below 1,600,000 bytes, a separate thread is started to request
            // collection. This check runs every frame for as long as memory stays low.
            long freeMemory = this.runtime.freeMemory();
            if (freeMemory < 1600 * 1000L) {
                collectGarbage();
            }
        }
    }

    protected final void paint(Graphics g) {
        // The buffer is cleared every frame, then the scene is drawn, then the camera on top of it,
        // and only then is the buffer copied out.
        GraphicsUtil.fillScreen(this.bufferGraphics, 0);
        switch (this.state) {
            case -10: {
                this.paintLogo(this.bufferGraphics);
                break;
            }
            case -12: {
                this.paintPhase(this.bufferGraphics);
                break;
            }
            case -13: {
                this.gameLogic.paint(this.bufferGraphics);
                break;
            }
        }
        this.camera.paint(this.bufferGraphics);
        g.drawImage(this.buffer, 0, 0, 0);
        // On a wrong screen size, the copied frame is covered with black and a warning. update is
        // frozen meanwhile, so nothing moves.
        if (this.isWrongSize()) {
            g.setColor(0xff000000);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0xffff0000);
            // The anchor 20 is TOP|LEFT (16|4). The text starts a quarter of the way in on each
            // axis.
            g.drawString("请竖直手机才能进行游戏!", this.screenWidth >> 2, this.screenHeight >> 2, 20);
        }
        // The pause banner is drawn straight onto the display over everything, as a 30-pixel strip
        // starting at mid-height.
        if (GameMIDlet.paused) {
            g.setColor(0);
            g.fillRect(0, Screen.height / 2, Screen.width, 30);
            GraphicsUtil.drawCenteredText(g, "按任意键继续！", Screen.height / 2 + 5, 0xff9900);
        }
    }

    private void update() {
        // While paused or on the wrong size, no logic runs and frameCounter stays as it is, but
        // paint still draws the frozen frame.
        if (GameMIDlet.paused) {
            return;
        }
        if (this.isWrongSize()) {
            return;
        }
        ++frameCounter;
        if (frameCounter > 10000) {
            frameCounter = 0;
        }
        switch (this.state) {
            case -10: {
                this.updateLogo();
                break;
            }
            case -12: {
                this.updatePhase();
                break;
            }
            case -13: {
                this.gameLogic.update();
                break;
            }
        }
        this.camera.update();
    }

    public final void setState(byte newState) {
        // Asking for the current state does nothing, so the entry work, such as resetting loading,
        // cannot run twice.
        if (this.state == newState) {
            return;
        }
        this.state = newState;
        switch (this.state) {
            case -10: {
                // Entering the logo loads its image and resets logoTimer.
                this.loadLogo();
                this.camera.setMenuMode(false);
                break;
            }
            case -12: {
                // Leaving the logo frees its images, then starts the loading phase 22 with the
                // menu mode of the camera on.
                this.releaseLogo();
                this.enterPhase((byte)22);
                this.camera.setMenuMode(true);
                break;
            }
            case -13: {
                this.camera.setMenuMode(false);
                break;
            }
            default: break;
        }
    }

    public final void keyPressed(int keyCode) {
        // While paused, the first key press only ends the pause and is not passed on.
        if (GameMIDlet.paused) {
            GameMIDlet.paused = false;
            return;
        }
        System.out.println(1111);
        // Keys are ignored during the logo.
        switch (this.state) {
            case -12: {
                this.handleKey(keyCode);
                break;
            }
            case -13: {
                this.gameLogic.onKey(keyCode);
                break;
            }
            case -10: {
                break;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Only the battle scene receives key releases.
        switch (this.state) {
            case -13: {
                this.gameLogic.onKeyReleased(keyCode);
                break;
            }
            default: break;
        }
    }

    public final void start() {
        this.isRunning = true;
        // A Thread can be started only once. stop clears it so the next start makes a new one,
        // which means each start after the first needs a stop before it.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
        }
        this.gameThread.start();
    }

    public final void stop() {
        // run() finishes its current frame and then exits, even when start follows at once: only
        // the thread that start made last keeps looping. This method does not wait for it.
        this.isRunning = false;
        this.gameThread = null;
        System.gc();
    }

    private static void collectGarbage() {
        // The collection request runs on a short-lived thread, so the frame loop does not wait for
        // it.
        new Thread(){

            public final void run() {
                System.gc();
            }
        }.start();
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // Hiding the canvas sets the shared pause flag. Only a later key press clears it.
        GameMIDlet.paused = true;
    }

    private void loadLogo() {
        try {
            // The logo is loaded only once. If loading fails, the array keeps a null element.
            if (this.logoImages == null) {
                this.logoImages = new Image[1];
                this.logoImages[0] = Image.createImage("/logo01.png");
            }
        }
        catch (IOException e) {
            System.out.println("Logo image is loading failed!");
        }
        this.logoTimer = 0;
    }

    private void updateLogo() {
        ++this.logoTimer;
        // At the minimum of 80 ms per frame, 14 updates show the logo for about 1.1 s before the
        // switch to state -12.
        if (this.logoTimer >= 14) {
            this.setState((byte)-12);
        }
    }

    private void paintLogo(Graphics g) {
        GraphicsUtil.fillScreen(g, 255 << 16 | 255 << 8 | 255);
        if (this.logoTimer < 15) {
            g.drawImage(this.logoImages[0], (Screen.width - this.logoImages[0].getWidth()) / 2, (Screen.height - this.logoImages[0].getHeight()) / 2, 0);
        }
    }

    private void releaseLogo() {
        // The yes and no tips are dropped here too. The third step of loadResources loads them
        // again.
        this.logoImages = null;
        this.yesTip = null;
        this.noTip = null;
        System.gc();
    }

    private static void openUrl(String url) {
        try {
            // Asks the platform to handle the URL. If it cannot, the MIDlet is destroyed at once.
            GameMIDlet.instance.platformRequest(url);
        }
        catch (ConnectionNotFoundException e) {
            GameMIDlet.instance.notifyDestroyed();
        }
    }

    // Loads the menu images in steps, one step per call.
    private void loadResources() {
        // Both exit flags are cleared on every call, so no exit dialog is left open once loading
        // ends.
        this.exitPrompt = false;
        this.exitDetail = false;
        try {
            // Each call does one step: 0 to 40, then 40 to 80, then 80 to 120, then 120 to 182.
            // Each image already loaded is skipped, so running a step again does no reloading.
            if (this.loadProgress < 40) {
                if (this.titleImage == null) {
                    this.titleImage = Image.createImage("/ui/title.png");
                }
                if (this.otherBg == null) {
                    this.otherBg = Image.createImage("/ui/otherBg.png");
                }
                if (this.scrollBg == null) {
                    this.scrollBg = Image.createImage("/ui/scrollBg.png");
                }
                this.loadProgress = 40;
            } else if (this.loadProgress < 80) {
                if (this.menuBar == null) {
                    this.menuBar = Image.createImage("/ui/menuBar.png");
                }
                if (this.menuContent == null) {
                    this.menuContent = GraphicsUtil.loadFrames("/ui/menuContent.png", 53, 13);
                }
                this.loadProgress = 80;
            } else if (this.loadProgress < 120) {
                if (this.sureback == null) {
                    this.sureback = GraphicsUtil.loadFrames("/ui/sureback.png", 25, 13);
                }
                if (this.menuTips == null) {
                    this.menuTips = GraphicsUtil.loadFrames("/ui/menuTips.png", 75, 13);
                }
                if (this.saveBar == null) {
                    this.saveBar = GraphicsUtil.loadFrames("/ui/showSaveBar.png", 156, 35);
                }
                if (this.yesTip == null) {
                    this.yesTip = Image.createImage("/yesTip.png");
                }
                if (this.noTip == null) {
                    this.noTip = Image.createImage("/noTip.png");
                }
                this.loadProgress = 120;
            } else {
                // Once the value is 182, further calls change nothing.
                if (this.loadProgress >= 182) return;
                this.loadProgress = 182;
            }
        }
        catch (IOException e) {
            return;
        }
    }

    /**
     * Sets the phase and does that phase's entry work. Every call, for any phase, resets the
     * scroll offsets to 0.
     */
    private void enterPhase(byte newPhase) {
        this.phase = newPhase;
        switch (newPhase) {
            case 22: {
                // Entering loading resets both progress values to 0. Errors when loading the
                // background or bar images are ignored.
                this.loadProgress = 0;
                this.displayProgress = 0;
                try {
                    if (this.loadingBg == null) {
                        this.loadingBg = Image.createImage("/ui/loadingBg.png");
                    }
                    if (this.loadingBar == null) {
                        this.loadingBar = Image.createImage("/ui/loadingBar.png");
                    }
                }
                catch (IOException ignored) {}
                this.loadStarted = false;
                this.camera.setMenuMode(true);
                break;
            }
            case 23: {
                // On reaching the main menu, the loading images are released and the cursor goes
                // back to the first entry.
                this.loadingBg = null;
                this.loadingBar = null;
                this.menuIndex = 0;
                break;
            }
            case 28: {
                // The save list starts on row 0 and reloads the saved-slot flags, so the list
                // reflects a deletion just made.
                this.saveSlot = 0;
                BattleScene.loadSaveSlots();
            }
        }
        this.scrollX = 0;
        this.scrollY = 0;
    }

    private void paintScrollBg(Graphics g) {
        g.setClip(0, 0, Screen.width, Screen.height);
        // A grid of 4 by 5 tiles, 134 pixels apart across and 95 pixels apart down. With offsets
        // between -134 and 0, it covers x from -134 to 402 and y from -95 to 380, which fills the
        // 360x360 screen.
        for (int col = 0; col < 4; ++col) {
            for (int row = 0; row < 5; ++row) {
                g.drawImage(this.scrollBg, this.scrollX + col * 134, this.scrollY + row * 95, 0);
            }
        }
    }

    private void paintPhase(Graphics g) {
        switch (this.phase) {
            case 22: {
                this.paintLoading(g);
                break;
            }
            case 23: {
                // The exit dialog takes the place of the menu picture. The first page asks for
                // confirmation, and the second page shows the channel text.
                if (this.exitPrompt) {
                    if (!this.exitDetail) {
                        GraphicsUtil.fillScreen(g, 0);
                        // 255<<16|255<<8|255 is 0xFFFFFF, which is white.
                        GraphicsUtil.drawCenteredText(g, "确认退出？", 150, 255 << 16 | 255 << 8 | 255);
                        g.drawImage(this.noTip, 0, Screen.height - this.noTip.getHeight(), 0);
                        g.drawImage(this.yesTip, Screen.width - this.yesTip.getWidth(), Screen.height - this.yesTip.getHeight(), 0);
                        break;
                    }
                    GraphicsUtil.fillScreen(g, 0);
                    GraphicsUtil.drawCenteredText(g, "更多精彩游戏", 110, 255 << 16 | 255 << 8 | 255);
                    GraphicsUtil.drawCenteredText(g, "尽在游戏频道", 140, 255 << 16 | 255 << 8 | 255);
                    GraphicsUtil.drawCenteredText(g, "wap.channel.example", 170, 255 << 16 | 255 << 8 | 255);
                    GraphicsUtil.drawBottomLeftText(g, "确认", 0xff0000);
                    GraphicsUtil.drawBottomRightText(g, "退出", 0x00ff00);
                    break;
                }
                g.setClip(0, 0, Screen.width, Screen.height);
                g.drawImage(this.titleImage, 0, 0, 0);
                g.drawImage(this.menuBar, 110, 310, 0);
                // menuIndex picks the matching highlighted frame in menuContent.
                g.drawImage(this.menuContent[this.menuIndex], 155, 320, 0);
                break;
            }
            case 24: {
                g.setClip(0, 0, Screen.width, Screen.height);
                this.paintScrollBg(g);
                // The panel is centred on the 360x360 screen.
                g.drawImage(this.otherBg, (Screen.width - this.otherBg.getWidth()) / 2, (Screen.height - this.otherBg.getHeight()) / 2, 0);
                g.drawImage(this.menuContent[3], 150, 76, 0);
                g.setColor(0xff9900);
                g.drawString("上：2键或上键", 80, 114, 0);
                g.drawString("下：8键或下键", 80, 134, 0);
                g.drawString("左：4键或左键", 80, 154, 0);
                g.drawString("右：6键或右键", 80, 174, 0);
                g.drawString("开炮：5键或中键", 80, 194, 0);
                g.drawString("游戏菜单：左软键", 80, 214, 0);
                g.drawString("小地图：右软键", 80, 234, 0);
                g.drawImage(this.sureback[1], 253, 292, 0);
                break;
            }
            case 25: {
                g.setClip(0, 0, Screen.width, Screen.height);
                this.paintScrollBg(g);
                g.drawImage(this.otherBg, (Screen.width - this.otherBg.getWidth()) / 2, (Screen.height - this.otherBg.getHeight()) / 2, 0);
                g.drawImage(this.menuContent[5], 150, 76, 0);
                GraphicsUtil.drawCenteredText(g, "\u793a\u4f8b\u6e38\u620f", 125, 0xff9900);
                GraphicsUtil.drawCenteredText(g, "\u5f00\u53d1\u56e2\u961f", 145, 0xff9900);
                GraphicsUtil.drawCenteredText(g, "客服电话:", 165, 0xff9900);
                GraphicsUtil.drawCenteredText(g, "000-0000-0000", 185, 0xff9900);
                GraphicsUtil.drawCenteredText(g, "E-MAIL:", 205, 0xff9900);
                GraphicsUtil.drawCenteredText(g, "service@studio.example", 225, 0xff9900);
                g.drawImage(this.sureback[1], 253, 292, 0);
                break;
            }
            case 26: {
                g.setClip(0, 0, Screen.width, Screen.height);
                this.paintScrollBg(g);
                g.drawImage(this.otherBg, (Screen.width - this.otherBg.getWidth()) / 2, (Screen.height - this.otherBg.getHeight()) / 2, 0);
                g.drawImage(this.menuContent[4], 150, 76, 0);
                GraphicsUtil.drawCenteredText(g, "<按中键更改>", 150, 0xff9900);
                g.drawImage(this.sureback[1], 253, 292, 0);
                break;
            }
            case 27: {
                g.setClip(0, 0, Screen.width, Screen.height);
                GraphicsUtil.drawCenteredText(g, "是否进入教学?", 130, 0xff9900);
                // Draws through bufferGraphics rather than g. paint passes bufferGraphics, so both
                // refer to the same target.
                this.bufferGraphics.drawImage(this.yesTip, 2, Screen.height - 25, 0);
                this.bufferGraphics.drawImage(this.noTip, Screen.width - 28, Screen.height - 25, 0);
                break;
            }
            case 28: 
            case 29: {
                g.setClip(0, 0, Screen.width, Screen.height);
                this.paintScrollBg(g);
                g.drawImage(this.otherBg, (Screen.width - this.otherBg.getWidth()) / 2, (Screen.height - this.otherBg.getHeight()) / 2, 0);
                g.drawImage(this.menuContent[1], 150, 76, 0);
                // Three save rows 30 pixels apart, at y 112, 142 and 172. The highlight frame is
                // drawn over the selected row, so slot 2 is at 112+60=172.
                int boxX = (Screen.width - this.saveBar[0].getWidth()) / 2;
                g.drawImage(this.saveBar[0], boxX, 112, 0);
                g.drawImage(this.saveBar[0], boxX, 142, 0);
                g.drawImage(this.saveBar[0], boxX, 172, 0);
                g.drawImage(this.saveBar[1], boxX, 112 + 30 * this.saveSlot, 0);
                int x = (Screen.width - this.menuTips[5].getWidth()) / 2;
                // Each saved slot shows its own tip frame, and each empty slot shows frame 6. In
                // phase 28, any saved slot also adds the frame 7 and frame 2 tips.
                if (BattleScene.savedSlots[0]) {
                    g.drawImage(this.menuTips[3], x, 120, 0);
                    if (this.phase == 28) {
                        g.drawImage(this.menuTips[7], x, 220, 0);
                        g.drawImage(this.menuTips[2], 70, 292, 0);
                    }
                } else {
                    g.drawImage(this.menuTips[6], x, 120, 0);
                }
                if (BattleScene.savedSlots[1]) {
                    g.drawImage(this.menuTips[4], x, 150, 0);
                    if (this.phase == 28) {
                        g.drawImage(this.menuTips[7], x, 220, 0);
                        g.drawImage(this.menuTips[2], 70, 292, 0);
                    }
                } else {
                    g.drawImage(this.menuTips[6], x, 150, 0);
                }
                if (BattleScene.savedSlots[2]) {
                    g.drawImage(this.menuTips[5], x, 180, 0);
                    if (this.phase == 28) {
                        g.drawImage(this.menuTips[7], x, 220, 0);
                        g.drawImage(this.menuTips[2], 70, 292, 0);
                    }
                } else {
                    g.drawImage(this.menuTips[6], x, 180, 0);
                }
                // Phase 28 ends with the back tip. Phase 29 draws the delete confirmation box over
                // the list.
                if (this.phase == 28) {
                    g.drawImage(this.sureback[1], 253, 292, 0);
                    break;
                }
                if (this.phase != 29) break;
                g.setColor(0);
                g.fillRoundRect(98, 113, 162, 80, 5, 5);
                g.setColor(0xffff00);
                g.drawRoundRect(98, 113, 162, 80, 5, 5);
                GraphicsUtil.drawCenteredText(g, "\u786e\u8ba4\u5220\u9664\u5b58\u6863\uff1f", 146, 0x98f5ff);
                g.drawImage(this.sureback[0], 101, 180, 0);
                g.drawImage(this.sureback[1], 235, 180, 0);
            }
        }
    }

    private void updatePhase() {
        switch (this.phase) {
            // Calls begin on every frame while in this phase, and moves to the tutorial question
            // once isPassed returns true.
            case -14: {
                System.out.println("ffffffffffff");
                zzft.StartCheck.begin(GameMIDlet.instance, this);
                System.out.println("aaaaaaaaaaaa");
                if (!zzft.StartCheck.isPassed()) break;
                System.out.println("oooooooooooooooo");
                this.enterPhase((byte)27);
                break;
            }
            case 22: {
                // While displayProgress is at most 182, the next loading step runs and the bar
                // moves up by randomAbs()%40, capped at loadProgress. For example, with
                // loadProgress 40 and displayProgress 30, a roll of 25 gives 55, which is cut back
                // to 40.
                if (this.displayProgress <= 182) {
                    this.loadResources();
                    if (this.displayProgress <= this.loadProgress) {
                        this.displayProgress += GraphicsUtil.randomAbs() % 40;
                        if (this.displayProgress > this.loadProgress) {
                            this.displayProgress = this.loadProgress;
                        }
                    }
                }
                // The menu opens only once the displayed value reaches 182, so the bar is always
                // seen full first.
                if (this.displayProgress < 182) break;
                this.enterPhase((byte)23);
                break;
            }
            case 24: 
            case 25: 
            case 26: 
            case 28: 
            case 29: {
                // Example: scrollX falls from 0 by 4 each frame and reaches -136 after 34 frames,
                // which is below -134, so it goes back to 0. scrollY goes back to 0 at -96, after
                // 24 frames.
                this.scrollX -= 4;
                this.scrollY -= 4;
                if (this.scrollX < -134) {
                    this.scrollX = 0;
                }
                if (this.scrollY >= -95) break;
                this.scrollY = 0;
            }
        }
    }

    private void handleKey(int keyCode) {
        // While the exit dialog is open, it takes every key and the phase handling below is
        // skipped.
        if (this.exitPrompt) {
            if (!this.exitDetail) {
                if (keyCode == -6) {
                    this.exitPrompt = false;
                } else if (keyCode == -7) {
                    this.exitDetail = true;
                }
            } else if (keyCode == -6) {
                GameCanvas.openUrl("http://games.example/gamecms/go/jpgd");
                GameMIDlet.instance.exit();
            } else if (keyCode == -7) {
                GameMIDlet.instance.exit();
            }
            return;
        }
        switch (this.phase) {
            case 23: {
                // Codes -6 and -5 choose the current entry. Codes -1 and -3 move back, and codes
                // -2 and -4 move forward.
                if (keyCode == -6 || keyCode == -5) {
                    this.menuSelect();
                    break;
                }
                if (keyCode == -1 || keyCode == -3) {
                    // Moving back skips indexes 4 and 2 and wraps below 0 to 6. For example, 3
                    // goes to 2 and then 1, and 0 goes to -1 and then 6.
                    --this.menuIndex;
                    if (this.menuIndex == 4 || this.menuIndex == 2) {
                        --this.menuIndex;
                    }
                    if (this.menuIndex >= 0) break;
                    this.menuIndex = 6;
                    break;
                }
                if (keyCode != -2 && keyCode != -4) break;
                // Moving forward skips 2 and 4 and wraps past 6 to 0. For example, 1 goes to 2 and
                // then 3, and 6 goes to 7 and then 0.
                ++this.menuIndex;
                if (this.menuIndex == 4 || this.menuIndex == 2) {
                    ++this.menuIndex;
                }
                if (this.menuIndex <= 6) break;
                this.menuIndex = 0;
                break;
            }
            case 24: 
            case 25: 
            case 26: {
                // Code -7 goes back to the main menu from these text pages.
                if (keyCode == -7) {
                    this.goToMenu();
                    break;
                }
                if (keyCode != -5 || this.phase != 26) break;
                break;
            }
            case 27: {
                // Code -6 starts the tutorial and code -7 starts a normal game. Both then switch
                // to the battle state and free the front-end images.
                if (keyCode == -6) {
                    this.gameLogic.startTutorial();
                    GameMIDlet.canvas.setState((byte)-13);
                    this.releaseImages();
                    break;
                }
                if (keyCode != -7) break;
                this.gameLogic.startGame();
                GameMIDlet.canvas.setState((byte)-13);
                this.releaseImages();
                break;
            }
            case 28: {
                // An empty slot does nothing. A saved slot is passed to loadGame shifted by 2, so
                // slot 0 becomes 2.
                if (keyCode == -6 || keyCode == -5) {
                    if (!BattleScene.savedSlots[this.saveSlot]) break;
                    this.gameLogic.loadGame(this.saveSlot + 2);
                    GameMIDlet.canvas.setState((byte)-13);
                    this.releaseImages();
                    break;
                }
                if (keyCode == -7) {
                    this.goToMenu();
                    break;
                }
                // Moving up or down is clamped to the range 0 to 2. Unlike the main menu, it does
                // not wrap.
                if (keyCode == -1) {
                    --this.saveSlot;
                    if (this.saveSlot >= 0) break;
                    this.saveSlot = 0;
                    break;
                }
                if (keyCode == -2) {
                    ++this.saveSlot;
                    if (this.saveSlot <= 2) break;
                    this.saveSlot = 2;
                    break;
                }
                // Code 48 is Canvas.KEY_NUM0. On a saved slot it opens the delete confirmation.
                if (keyCode != 48 || !BattleScene.savedSlots[this.saveSlot]) break;
                this.enterPhase((byte)29);
                break;
            }
            case 29: {
                // Code -6 deletes the selected save if it exists. Both choices return to phase 28,
                // and that reloads the slot flags.
                if (keyCode == -6) {
                    if (!BattleScene.savedSlots[this.saveSlot]) break;
                    BattleScene.deleteSave(this.saveSlot);
                    this.enterPhase((byte)28);
                    break;
                }
                if (keyCode != -7) break;
                this.enterPhase((byte)28);
                break;
            }
        }
    }

    private void menuSelect() {
        // Maps the main-menu index to its action. Index 0 goes to phase -14 and index 6 exits the
        // MIDlet.
        switch (this.menuIndex) {
            case 0: {
                this.enterPhase((byte)-14);
                return;
            }
            case 1: {
                this.enterPhase((byte)28);
                return;
            }
            case 2: {
                // Setting both flags opens the exit dialog straight on its second page.
                this.exitPrompt = true;
                this.exitDetail = true;
                return;
            }
            case 3: {
                this.enterPhase((byte)24);
                return;
            }
            case 4: {
                this.enterPhase((byte)26);
                return;
            }
            case 5: {
                this.enterPhase((byte)25);
                return;
            }
            case 6: {
                GameMIDlet.instance.exit();
                return;
            }
        }
    }

    private void goToMenu() {
        this.enterPhase((byte)23);
    }

    /**
     * The first branch draws the whole background. The second branch redraws only the strip that
     * holds the bar.
     */
    private void paintLoading(Graphics g) {
        if (!this.loadStarted) {
            g.setClip(0, 0, Screen.width, Screen.height);
            g.drawImage(this.loadingBg, 0, 0, 0);
            g.setClip(100, 120, 60, 20);
        }
        if (this.loadStarted) {
            g.setClip(40, 157, 160, 21);
            g.drawImage(this.loadingBg, 0, 0, 0);
        }
        // The clip width equals displayProgress, so only that many pixels of the bar image show.
        // At 182 the bar is full.
        g.setClip(80, 169, this.displayProgress, 24);
        g.drawImage(this.loadingBar, 80, 169, 0);
        g.setClip(80, 169, 182, 24);
        g.setColor(255);
        // The percentage is displayProgress*100/182 with integer division. For example, 91 shows
        // 50, and 182 or more shows 100.
        g.drawString(String.valueOf(this.displayProgress < 182 ? this.displayProgress * 100 / 182 : 100), 160, 175, 0);
        g.drawString("%", 180, 175, 0);
    }

    private void releaseImages() {
        // Every front-end image is released here, before the battle starts.
        this.titleImage = null;
        this.menuContent = null;
        this.otherBg = null;
        this.menuBar = null;
        this.sureback = null;
        this.menuTips = null;
        this.loadingBg = null;
        this.loadingBar = null;
        this.scrollBg = null;
        this.yesTip = null;
        this.noTip = null;
        this.saveBar = null;
    }

    // The game only runs on a 360x360 screen.
    private boolean isWrongSize() {
        // Any display other than exactly 360x360 counts as wrong, including a larger one.
        if (this.getWidth() == 360 && this.getHeight() == 360) {
            return false;
        }
        return true;
    }
}
