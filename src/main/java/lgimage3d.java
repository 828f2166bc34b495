import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;

public class lgimage3d extends Applet implements Runnable
{
    private Thread  m_image3d = null;
    private String  m_image = "";             // image filename
    private int     m_delay = 20;             // msec between frames
    private int     m_pause = 0;              // msec pause after front view
    private String  m_background = "black";   // bg/border color
    private String  m_link = null;            // applet link
    private String  m_target = null;          // target for link
    private String  m_info = "";              // text for status bar
    private String  m_quality = "high";       // low/high
    private String  m_axis = "y";             // x/y/z
    private boolean m_clockwise = true;       // direction of rotation

    // program constants
    private final String PARAM_image      = "image";
    private final String PARAM_delay      = "delay";
    private final String PARAM_pause      = "pause";
    private final String PARAM_background = "background";
    private final String PARAM_link       = "link";
    private final String PARAM_target     = "target";
    private final String PARAM_info       = "info";
    private final String PARAM_quality    = "quality";
    private final String PARAM_axis       = "axis";
    private final String PARAM_clockwise  = "clockwise";
    private Image[] images;                   // saved rotated images
    private Image image;                      // image loaded from given filename
    private PixelGrabber grabber;             // rotation source
    private int[] sourcePixels;               // rotation source
    private int[] targetPixels;               // rotation target
    private int imageWidth;                   // width of source image
    private int imageHeight;                  // height of source image
    private double degree;                    // rotation position (radians)
    private int centerx;                      // center of rotation
    private int centery;                      // center of rotation
    private Image offImage;                   // off-screen image
    private Graphics offGraphics;             // graphics for off-screen image
    private Image zOffImage;                  // off-screen image for z rotation
    private Graphics zOffGraphics;            // graphics for off-screen image
    private Dimension dimension;              // dimensions of applet
    private int frame;                        // current frame to draw
    private boolean drawable;                 // signals ok to draw
    private boolean drawn;                    // signals finished drawing
    private boolean firsttime = true;
    private boolean mouseIn;                  // mouse in applet
    private String address =                  // link for applet info
        "http://www.applet-author.example/lgimage3dvisitor.html";
    private URL mySite;                       // URL of applet info
    private double cos;                       // calculated rotation angle
    private double sin;                       // calculated rotation angle
    private Button site;                      // site button
    private boolean active;                   // false not done loading images
    private URL link;                         // for link

    // mouse enters applet
    public boolean mouseEnter(Event e, int x, int y)
    {
       // Shows the 70x30 About button in the bottom-right corner.
       if (!mouseIn && site != null && dimension != null)
          site.reshape(dimension.width - 70, dimension.height - 30, 70, 30);
       mouseIn = true;
       if (m_info != null)
          getAppletContext().showStatus(m_info);

       return true;
    }

    public void stop()
    {
        if (m_image3d != null)
        {
            m_image3d.stop();
            m_image3d = null;
        }
   }

    // 3D rotation of pixel
    public void rotatez(int x, int y)
    {
       // Inverse mapping: each target pixel samples the source at the counter-rotated position, so
       // the rotated image has no holes. Targets whose source falls outside the image keep the
       // value 0.
       int xcoord = (int) ((x - centerx) * cos + (y - centery) * sin);
       int ycoord = (int) ((y - centery) * cos - (x - centerx) * sin);

       xcoord += centerx;
       ycoord += centery;

       if (xcoord < 0 || xcoord > imageWidth - 1 || ycoord < 0 ||
           ycoord > imageHeight - 1)
          return;

       try
       {
          // An index outside the array is dropped silently by the empty catch.
          targetPixels[y * imageWidth + x] =
                sourcePixels[ycoord * imageWidth + xcoord];
       }
       catch (Exception e) { }
    }

    // Create all images for rotation
    public void makeImages()
    {
        degree = 0.1875;
        if (m_quality.equalsIgnoreCase("low"))
           degree = 0.375;

        // Determine number of frames to calculate
        int frames = 0;

        // Counts the frames for one full turn: 2π / 0.1875 gives 34 frames, and 2π / 0.375 for low
        // quality gives 17.
        for (double i=0; i<2 * Math.PI; i+=degree)
           frames++;

        images = new Image[frames];

        // reinitialize degree
        double delta = degree;
        frame = 0;

        // Steps from 0 by the same delta as the counting loop above, so the float sums match and
        // frame stays below images.length.
        for (degree=0; degree<2 * Math.PI; degree += delta)
        {
            cos = Math.cos(degree);
            // Only the z rotation uses sin; x and y rotations scale one coordinate by cos, which
            // flattens and then mirrors the image as cos goes negative.
            if (m_axis.equalsIgnoreCase("z"))
               sin = Math.sin(degree);

            loading("Calculating frame",
                    (frame + 1) + " of " + frames);
            animation(frame++);
        }
    }

    // Rotation of image pixels
    public void animation(int currentFrame)
    {
        imageWidth = image.getWidth(this);
        imageHeight = image.getHeight(this);
        sourcePixels = new int[imageWidth * imageHeight];
        // A fresh array each frame starts all zero, which the default RGB model shows as
        // transparent, so unset pixels reveal the background filled in paint.
        targetPixels = new int[imageWidth * imageHeight];

        grabber = new PixelGrabber(image, 0, 0, imageWidth, imageHeight,
                          sourcePixels, 0, imageWidth);

        try
        { grabber.grabPixels(); }
        catch (InterruptedException e)
        { getAppletContext().showStatus("Interruption"); }

        // Standard 3D Rotation:  x' = x cos A + z sin A; z' = z cos A - x sin A

        if (m_axis.equalsIgnoreCase("x"))
          for (int y=0; y<imageHeight; y++)    // cycle through all of y
             for (int x=0; x<imageWidth; x++)    // cycle through all of x
                 rotatex(x, y, sourcePixels[y * imageWidth + x]);
        else if (m_axis.equalsIgnoreCase("z"))
          for (int y=0; y<imageHeight; y++)    // cycle through all of y
             for (int x=0; x<imageWidth; x++)    // cycle through all of x
                 rotatez(x, y);
        else
          for (int y=0; y<imageHeight; y++)    // cycle through all of y
             for (int x=0; x<imageWidth; x++)    // cycle through all of x
             {
                 rotatey(x, y, sourcePixels[y * imageWidth + x]);
             }

         // Save newly create image
         images[currentFrame] = createImage(
            new MemoryImageSource(imageWidth, imageHeight, ColorModel.getRGBdefault(),
                                  targetPixels, 0, imageWidth));
    }

    // mouse exits applet
    public boolean mouseExit(Event e, int x, int y)
    {
       if (dimension != null)
          if (x > 0 && x < dimension.width && y > 0 && y < dimension.height)
             return true;
          else if (mouseIn && site != null)
             site.reshape(dimension.width - 70, dimension.height - 30, 0, 0);
       getAppletContext().showStatus("");
       mouseIn = false;
       return true;
    }

    // Show loading message
    public void loading(String message1, String message2)
    {
        // Fill off-screen graphics
        offGraphics.setColor(Color.white);
        // Writes to the off-screen buffer; paint copies it to the screen only while active is
        // false.
        offGraphics.fillRect(0, 0, dimension.width, dimension.height);
        offGraphics.setColor(Color.black);
        offGraphics.drawString(message1, 5, 15);
        offGraphics.drawString(message2, 5, 35);
        drawn = false;
        drawable = true;
        // Display off-screen graphics
        repaint();

        // Wait for image display
        while (!drawn)
            try { Thread.sleep(10); } catch (Exception e) { }

        // Done with display
        drawable = false;
    }

    // paint
    public void paint(Graphics g)
    {
        // Outside the drawable/drawn handshake, repaints draw nothing, so system-triggered paints
        // do not cut into a frame.
        if (!drawable)
           return;

        if (!active)
        {
           g.drawImage(offImage, 0, 0, this);
           drawn = true;
           return;
        }
        
        // Fill off-screen graphics
        if (images[frame] != null)
        {
           int x_pos = (dimension.width - images[frame].getWidth(this)) / 2;
           int y_pos = (dimension.height - images[frame].getHeight(this)) / 2;

           setMyColor(offGraphics, m_background);
           offGraphics.fillRect(0, 0, dimension.width, dimension.height);
           offGraphics.drawImage(images[frame], x_pos, y_pos, this);
           // Display off-screen graphics
           g.drawImage(offImage, 0, 0, this);
        }

        // Set even when the frame image is null, so the waiting loop in run still moves on.
        drawn = true;
    }

    // Called from run to loop and load associated image
    public void create()
    {
        // Stays false after the first run, so a restart through start() reuses the frames already
        // made and only resumes the loop.
        if (!firsttime)
           return;

        // rotation angle
        degree = 0;

        // size of applet
        dimension = size();

        // off-screen stuff
        if (offImage == null)
        {
            // off-screen image
            offImage = createImage(dimension.width, dimension.height);
            // graphics for off-screen image
            offGraphics = offImage.getGraphics();

            // font to use
            Font font = new Font("Helvetica", Font.PLAIN, 12);
            // get font metrics
            offGraphics.getFontMetrics(font);
            // set font
            offGraphics.setFont(font);
        }

        // show loading message
        loading("Loading image...", "");

        // load image from filename
        image = getImage(getDocumentBase(), m_image);

        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image, 0);
        
        try
        {
            // Blocks until the image finishes loading or fails; interruption is ignored and
            // loading continues with whatever size the image reports.
            tracker.waitForID(0);
        }
        catch (InterruptedException e)
        {
        }

        if (m_axis.equalsIgnoreCase("z"))
        {
           // For z rotation the image is centred on an applet-sized canvas filled with the
           // background color, so corners turned out of the picture still have a background.
           int x_pos = (dimension.width - image.getWidth(this)) / 2;
           int y_pos = (dimension.height - image.getHeight(this)) / 2;

           // Create off-screen image and stuff
           zOffImage = createImage(dimension.width, dimension.height);
           zOffGraphics = zOffImage.getGraphics();

           setMyColor(zOffGraphics, m_background);
           zOffGraphics.fillRect(0, 0, dimension.width, dimension.height);
           zOffGraphics.drawImage(image, x_pos, y_pos, this);
           // From here on the canvas is the rotation source, so the image size and the centre
           // below are the canvas size and centre.
           image = zOffImage;
        }
        
        // height and width of image survive rotations
        imageWidth = image.getWidth(this);
        imageHeight = image.getHeight(this);
        centerx = imageWidth / 2;
        centery = imageHeight / 2;

        makeImages();
    }

    // Applet information
    public String getAppletInfo()
    {
        return "Name: lgimage3d\r\n" +
                   "Author: Jordan Avery\r\n" +
                   "E-mail: author@applet-author.example\r\n" +
                   "Website: http://www.applet-author.example/\r\n" +
                   "Created with Microsoft Visual J++ Version 1.1";
    }

    // Parameter information
    public String[][] getParameterInfo()
    {
        String info[][] = {
            {PARAM_image,      "String", "Image Name"},
            {PARAM_delay,      "String", "Delay between frames"},
            {PARAM_pause,      "String", "Pause after front image"},
            {PARAM_background, "String", "Background color"},
            {PARAM_link,       "String", "Link for applet"},
            {PARAM_target,     "String", "Target for link"},
            {PARAM_info,       "String", "Info for link"},
            {PARAM_quality,    "String", "Rotation quality"},
            {PARAM_axis,       "String", "Rotation axis"},
            {PARAM_clockwise,  "String", "Rotation direction"},
        };
        return info;
    }

    // Stop applet, release images
    public void destroy()
    {
      if (m_image3d != null)
      {
         m_image3d.stop();
         m_image3d = null;
      }

      // Drops the frames, but firsttime is already false, so a later start would not rebuild them.
      images = null;
    }

    // Don't want applet updated
    public void update(Graphics g)
    {
        // Skips the default background clear before paint, which avoids flicker between frames.
        paint(g);
    }

    // 3D rotation of pixel
    public void rotatex(int x, int y, int pixel)
    {
       int ycoord = (int) ((y - centery) * cos) + centery;

       try
       {
          targetPixels[ycoord * imageWidth + x] = pixel;
       }
       catch (Exception e) { }
    }

    // start thread
    public void start()
    {
        if (m_image3d == null)
        {
            m_image3d = new Thread(this);
            m_image3d.start();
        }
    }

    // mouse button down
    public boolean mouseDown(Event e, int x, int y)
    {
        if (dimension != null)
          if (x < dimension.width - 70 || y < dimension.height - 30)
          {
             if (link != null)
             {
                // The target frame is used only when the target parameter was given.
                if (m_target != null)
                   getAppletContext().showDocument(link, m_target);
                else
                   getAppletContext().showDocument(link);
             }
          }
       return true;
    }

    // Called from clicking button.
    public boolean action(Event e, Object arg)
    {
        String label = (String)arg;

        if (label == "About")
        {
           if (site != null)
              site.reshape(dimension.width - 70, dimension.height - 30, 0, 0);
           getAppletContext().showDocument(mySite, "_blank");
           return true;
        }
        else
            return super.handleEvent(e);
    }

    // 3D rotation of pixel
    public void rotatey(int x, int y, int pixel)
    {
       // Several source columns can land on the same xcoord; the later x in row order overwrites
       // the earlier one.
       int xcoord = (int) ((x - centerx) * cos) + centerx;

       try
       {
          targetPixels[y * imageWidth + xcoord] = pixel;
       }
       catch (Exception e) { }
    }

    // thread
    public void run()
    {
        // Any failure while loading or computing frames is swallowed, and the loop starts anyway.
        try { create(); } catch (Exception e) { }
        firsttime = false;
        frame = 0;              // Start with front image
        active = true;

          // Loop and rotate image
          while (true)
          {
              // Check for when to draw
              drawn = false;
              drawable = true;
              repaint();

              // Delay for waiting for image display
              while (!drawn)
                 try { Thread.sleep(20); } catch (Exception e) { }

              // Special check for frame 0 and delay between front image
              if (frame == 0 && m_pause > 0)
                 try { Thread.sleep(m_pause); } catch (Exception e) { }
              else
                 try { Thread.sleep(m_delay); } catch (Exception e) { }

              // Done with display
              drawable = false;
              // determine next frame
              if (m_clockwise)
              {
                 frame++;

                 // Wraps forward past the last frame to the front view.
                 if (frame == images.length)
                    frame = 0;
              }
              else
              {
                 frame--;

                 // Wraps backward from the front view to the last frame.
                 if (frame == -1)
                    frame = images.length - 1;
              }
          }
    }

    // Just a call to get parameters
    public void init()
    {
       // image filename
       String para = getParameter(PARAM_image);
       if (para != null && !para.equalsIgnoreCase(""))
         m_image = para;

       // delay between images
       para = getParameter(PARAM_delay);
       // A non-numeric value throws NumberFormatException, which is not caught here, so init
       // fails.
       if (para != null && !para.equalsIgnoreCase(""))
         m_delay = new Integer(para).intValue();

       // pause after front view
       para = getParameter(PARAM_pause);
       if (para != null && !para.equalsIgnoreCase(""))
         m_pause = new Integer(para).intValue();

       // background color
       para = getParameter(PARAM_background);
       if (para != null && !para.equalsIgnoreCase(""))
          m_background = para;

       // link for applet
       para = getParameter(PARAM_link);
       if (para != null && !para.equalsIgnoreCase(""))
       {
          m_link = para;

          try
          {
             // The link resolves against the page's document base; if the URL is malformed the
             // link stays null and clicks do nothing.
             link = new URL(getDocumentBase(), m_link);
          }
          catch (Exception e) { }
       }

       // target for hyperlink
       para = getParameter(PARAM_target);
       if (para != null && !para.equalsIgnoreCase(""))
          m_target = para;

       // info for status bar
       para = getParameter(PARAM_info);
       if (para != null && !para.equalsIgnoreCase(""))
          m_info = para;

       // quality of rotation
       para = getParameter(PARAM_quality);
       if (para != null && !para.equalsIgnoreCase(""))
          m_quality = para;

       // axis of rotation
       para = getParameter(PARAM_axis);
       if (para != null && !para.equalsIgnoreCase(""))
          m_axis = para;

       // direction of rotation
       para = getParameter(PARAM_clockwise);
       // Only "true", in any letter case, turns on clockwise rotation; any other value turns it
       // off.
       if (para != null && !para.equalsIgnoreCase(""))
          m_clockwise = new Boolean(para).booleanValue();

       try
       {
          // The query string carries the document base of the page showing the applet.
          mySite = new URL(getDocumentBase(), address + "?" + getDocumentBase());
       }
       catch (Exception e) { }

       // Don't use a layout manager.
       setLayout(null);

       // only do once
       if (firsttime)
       {
          // Add buttons.
          add(site = new Button("About"));
       }
    }

    public void setMyColor(Graphics g, String color)
    {
       // Names match case-sensitively; an unknown name leaves the graphics color unchanged.
       if (color.equals("white"))
          g.setColor(Color.white);
       else if (color.equals("black"))
          g.setColor(Color.black);
       else if (color.equals("gray"))
          g.setColor(Color.gray);
       else if (color.equals("red"))
          g.setColor(Color.red);
       else if (color.equals("pink"))
          g.setColor(Color.pink);
       else if (color.equals("orange"))
          g.setColor(Color.orange);
       else if (color.equals("yellow"))
          g.setColor(Color.yellow);
       else if (color.equals("green"))
          g.setColor(Color.green);
       else if (color.equals("magenta"))
          g.setColor(Color.magenta);
       else if (color.equals("cyan"))
          g.setColor(Color.cyan);
       else if (color.equals("blue"))
          g.setColor(Color.blue);
    }
}
