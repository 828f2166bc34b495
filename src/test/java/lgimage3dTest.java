/*
 * Tests the applet end to end: each test writes a four-colour 40x20 PNG and an HTML page with an
 * applet tag and its parameters, runs AppletViewer on that page, then finds the live window and
 * the applet inside it. Tests read the applet's private frame array by reflection once it is full
 * and check pixels. They grab the screen with Robot to learn which frame is drawn, and dispatch
 * mouse and action events on the event thread. They also read what the host printed to standard
 * output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test writes a page and a picture, opens them in the stand-in browser
// as the README's start does, and checks what the host or a person sees.
public class lgimage3dTest
{
    /**
     * Opaque ARGB values with alpha ff, so they compare equal to what getRGB and PixelGrabber
     * return for opaque pixels, while 0 still marks a transparent one.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00, YELLOW = 0xffffff00;

    /**
     * Each test gets a fresh directory, so picture.png and page.html sit side by side and the
     * relative image name resolves against the page address the host uses as document and code
     * base.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Collects the host's prints (info, parameter rows, status and Document lines) for the
     * assertions.
     */
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Kept so close can put the real standard output back after each test.
     */
    private PrintStream console = System.out;
    private URL page;
    private Frame frame;
    private lgimage3d applet;

    // a 100x60 applet on a 40x20 picture: red and blue over green and yellow
    private void open(String params) throws Exception
    {
        // Quadrants: x<20,y<10 red, x>=20,y<10 blue, lower left green, lower right yellow; e.g.
        // (25,15) is yellow.
        BufferedImage picture = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 40; x++)
                picture.setRGB(x, y, y < 10 ? (x < 20 ? RED : BLUE) : (x < 20 ? GREEN : YELLOW));
        ImageIO.write(picture, "png", folder.newFile("picture.png"));
        File file = folder.newFile("page.html");
        Files.write(file.toPath(), ("<html><body><applet code=\"lgimage3d.class\" width=\"100\" height=\"60\">\n"
            + "<param name=\"image\" value=\"picture.png\">\n" + params + "</applet></body></html>").getBytes());
        page = file.toURI().toURL();

        // Redirected before main because the host prints applet info and parameter rows while
        // opening; autoflush makes each line visible at once.
        System.setOut(new PrintStream(out, true));
        AppletViewer.main(new String[] { file.getPath() });
        // Frames disposed by earlier tests in the same JVM are still listed, so only a displayable
        // one is taken.
        for (Frame f : Frame.getFrames())
            if (f.isDisplayable())
                frame = f;
        // The host adds the applet before the status label, so index 0 is the applet and index 1
        // the label.
        applet = (lgimage3d) frame.getComponent(0);
    }

    @After
    public void close() throws Exception
    {
        // Dispatching WINDOW_CLOSING runs the host's handler (stop, destroy, dispose); the guard
        // skips this when open failed or the test already closed the window.
        if (frame != null && frame.isDisplayable())
            send(frame, new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        System.setOut(console);
    }

    // deliver an event as AWT delivers a person's input
    private static void send(final Component c, final AWTEvent e) throws Exception
    {
        // invokeAndWait runs the dispatch on the event thread and blocks until it is handled, so
        // the next assertion sees its effects.
        EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
    }

    // a mouse event on the applet at (x, y)
    private void mouse(int id, int x, int y) throws Exception
    {
        // Modifiers 0, click count 1, not a popup trigger; x and y are in applet coordinates.
        send(applet, new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false));
    }

    // the frames the applet computed, once all are done
    private Image[] frames() throws Exception
    {
        Field field = lgimage3d.class.getDeclaredField("images");
        field.setAccessible(true);
        Image[] images = (Image[]) field.get(applet);
        // A filled last slot is taken to mean every frame is ready; the field is read again each
        // time, and the test timeout bounds the wait.
        while (images == null || images[images.length - 1] == null)
        {
            Thread.sleep(20);
            images = (Image[]) field.get(applet);
        }
        return images;
    }

    // the ARGB pixels of an image, 0 where it is transparent
    private static int[] pixels(Image image) throws Exception
    {
        int w = image.getWidth(null), h = image.getHeight(null);
        int[] p = new int[w * h];
        // This constructor converts to the default RGB model, and grabPixels blocks until all
        // pixels arrive.
        new PixelGrabber(image, 0, 0, w, h, p, 0, w).grabPixels();
        return p;
    }

    // one pixel of an image
    private static int pixel(Image image, int x, int y) throws Exception
    {
        // Row-major: (5,5) in a 100-wide image is index 505.
        return pixels(image)[y * image.getWidth(null) + x];
    }

    // index of the computed frame that the window shows where the picture
    // stands, -1 for none
    private int shown(Image[] images) throws Exception
    {
        Point at = applet.getLocationOnScreen();
        // The 40x20 area centred in the 100x60 applet: (100-40)/2 = 30, (60-20)/2 = 20. This needs
        // a real display.
        BufferedImage screen = new Robot().createScreenCapture(new Rectangle(at.x + 30, at.y + 20, 40, 20));
        for (int k = 0; k < images.length; k++)
        {
            // Frames can be larger than the picture (100x60 for axis z); dx and dy pick its
            // centred 40x20 window, e.g. 30 and 20, or 0 and 0 for a 40x20 frame.
            int w = images[k].getWidth(null), dx = (w - 40) / 2, dy = (images[k].getHeight(null) - 20) / 2;
            int[] p = pixels(images[k]);
            boolean same = true;
            // 800 = 40 x 20 pixels; i/40 is the row, i%40 the column. A transparent pixel matches
            // anything because the background shows through, and the first matching frame wins.
            for (int i = 0; i < 800 && same; i++)
            {
                int pixel = p[(i / 40 + dy) * w + i % 40 + dx];
                same = pixel == 0 || screen.getRGB(i % 40, i / 40) == pixel;
            }
            if (same)
                return k;
        }
        return -1;
    }

    // wait for the window to show a frame other than the given one
    private int next(Image[] images, int current) throws Exception
    {
        // Busy-polls the screen; current -1 accepts any frame, and the test timeout ends a wait
        // that never succeeds.
        int k;
        do
            k = shown(images);
        while (k < 0 || k == current);
        return k;
    }

    @Test(timeout = 20000)
    public void spinsAboutYByDefault() throws Exception
    {
        // Empty values, which the test expects to give the default 34 frames.
        open("<param name=\"delay\" value=\"\">\n<param name=\"quality\" value=\"\">\n");
        Image[] images = frames();
        assertEquals(34, images.length);
        assertEquals(RED, pixel(images[0], 5, 5));       // front view
        assertEquals(0, pixel(images[8], 2, 5));         // edge-on
        assertEquals(RED, pixel(images[8], 19, 5));
        // Frame 17 is half of 34: left and right swap, so top-right blue reaches (5,5) and
        // bottom-left green reaches (35,15).
        assertEquals(BLUE, pixel(images[17], 5, 5));     // mirrored back
        assertEquals(GREEN, pixel(images[17], 35, 15));
        next(images, -1);
    }

    @Test(timeout = 20000)
    public void spinsAboutX() throws Exception
    {
        // Upper-case names still match because the host lower-cases parameter names.
        open("<PARAM NAME=\"Axis\" VALUE=\"x\">\n");
        Image[] images = frames();
        // A half turn about X swaps top and bottom, bringing bottom-left green to (5,5).
        assertEquals(GREEN, pixel(images[17], 5, 5));    // upside down
        assertEquals(0, pixel(images[8], 5, 1));         // edge-on
    }

    @Test(timeout = 20000)
    public void turnsInItsPlaneAboutZ() throws Exception
    {
        open("<param name=\"axis\" value=\"z\">\n<param name=\"background\" value=\"magenta\">\n");
        Image[] images = frames();
        assertEquals(100, images[0].getWidth(null));
        assertEquals(Color.magenta.getRGB(), pixel(images[0], 1, 1));
        // The picture is centred at (30,20), so (35,25) is picture pixel (5,5), red.
        assertEquals(RED, pixel(images[0], 35, 25));
        assertEquals(RED, pixel(images[8], 50, 10));     // a quarter turn: left edge on top
    }

    @Test(timeout = 20000)
    public void lowQualityHalvesTheFrames() throws Exception
    {
        open("<param name=\"quality\" value=\"low\">\n");
        // Half of the default 34.
        assertEquals(17, frames().length);
    }

    @Test(timeout = 30000)
    public void delayPauseAndDirection() throws Exception
    {
        open("<param name=\"axis\" value=\"z\">\n<param name=\"quality\" value=\"low\">\n"
            + "<param name=\"delay\" value=\"100\">\n<param name=\"pause\" value=\"1000\">\n"
            + "<param name=\"clockwise\" value=\"false\">\n");
        Image[] images = frames();
        // Starts from the front view so the timing below has a known origin.
        while (shown(images) != 0)
            Thread.sleep(10);
        // Counter-clockwise from 0 goes to the last of the 17 frames.
        assertEquals(16, next(images, 0));               // backwards from the front view
        long turn = System.currentTimeMillis();
        while (shown(images) != 0)
            Thread.sleep(10);
        long front = System.currentTimeMillis();
        // From 16 back to 0 is 16 steps of 100 ms = 1600 ms; 1400 leaves room for polling jitter.
        assertTrue(front - turn >= 1400);                // 16 frames of 100 ms
        next(images, 0);
        // The 1000 ms pause at the front, less slack for the time the screen poll took to see
        // frame 0.
        assertTrue(System.currentTimeMillis() - front >= 800);
    }

    @Test(timeout = 20000)
    public void backgroundColourAroundThePicture() throws Exception
    {
        open("<param name=\"background\" value=\"orange\">\n");
        next(frames(), -1);
        Point at = applet.getLocationOnScreen();
        // (2,2) lies outside the picture, which starts at (30,20).
        assertEquals(Color.orange, new Robot().getPixelColor(at.x + 2, at.y + 2));
    }

    @Test(timeout = 20000)
    public void infoInTheStatusLineWhileTheMouseIsOver() throws Exception
    {
        open("<param name=\"info\" value=\"Spinning\">\n");
        frames();
        Label status = (Label) frame.getComponent(1);
        mouse(MouseEvent.MOUSE_ENTERED, 50, 30);
        assertEquals("Spinning", status.getText());
        // (90,50) lies inside the About button's area x 30..99, y 30..59, so the text stays;
        // (150,30) is beyond the 100-wide applet.
        mouse(MouseEvent.MOUSE_EXITED, 90, 50);          // onto the About button
        assertEquals("Spinning", status.getText());
        mouse(MouseEvent.MOUSE_EXITED, 150, 30);
        assertEquals("", status.getText());
    }

    @Test(timeout = 20000)
    public void clickOpensTheLinkInItsTarget() throws Exception
    {
        open("<param name=\"link\" value=\"next.html\">\n<param name=\"target\" value=\"_top\">\n");
        frames();
        // Inside the About area, so no link may be printed; (95,10) is above it.
        mouse(MouseEvent.MOUSE_PRESSED, 95, 55);         // the About corner
        assertFalse(out.toString().contains("Document:"));
        mouse(MouseEvent.MOUSE_PRESSED, 95, 10);
        assertTrue(out.toString().contains("Document: " + new URL(page, "next.html") + " in _top"));
    }

    @Test(timeout = 20000)
    public void aboutButtonOpensTheVisitorPage() throws Exception
    {
        open("");
        frames();
        Button about = (Button) applet.getComponent(0);
        mouse(MouseEvent.MOUSE_ENTERED, 50, 30);
        // The button covers the lower-right 70x30 of the 100x60 applet after the mouse enters;
        // after the action its width is expected to be 0.
        assertEquals(new Rectangle(30, 30, 70, 30), about.getBounds());
        send(about, new ActionEvent(about, ActionEvent.ACTION_PERFORMED, about.getLabel()));
        assertTrue(out.toString().contains("Document: http://www.applet-author.example/lgimage3dvisitor.html?"
            + page + " in _blank"));
        assertEquals(0, about.getWidth());
    }

    @Test(timeout = 20000)
    public void hostListsTheParameters() throws Exception
    {
        open("");
        assertTrue(out.toString().contains(applet.getAppletInfo()));
        for (String[] row : applet.getParameterInfo())
            assertTrue(out.toString().contains(String.join("\t", row)));
    }

    @Test(timeout = 20000)
    public void closingTheWindowEndsTheAnimation() throws Exception
    {
        open("");
        frames();
        Thread animation = null;
        // Takes the last thread with lgimage3d.run on its stack; if none is found, join throws and
        // the test fails.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("lgimage3d") && e.getMethodName().equals("run"))
                    animation = t;
        // Called directly; @After then finds the frame disposed and only restores standard output.
        close();
        animation.join(5000);
        assertFalse(animation.isAlive());
        assertFalse(frame.isDisplayable());
    }
}
