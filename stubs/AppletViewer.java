// Stand-in for the web browser's Java plug-in that hosted applets: it reads
// an HTML page's <applet> and <param> tags, creates the applet, shows it in a
// window with a status line under it, and calls init, start, stop and destroy.
// It does not browse: showDocument prints the address on standard output.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext
{
    private static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private URL page;                         // the page's own address
    private Map<String, String> params = new HashMap<String, String>();
    private Label status = new Label();       // status line under the applet
    private boolean active;

    // read the page named on the command line and start its applet
    public static void main(String[] args) throws Exception
    {
        new AppletViewer().open(new File(args[0]).toURI().toURL());
    }

    // attributes of one tag, names in lower case
    private static Map<String, String> attributes(String tag)
    {
        Map<String, String> map = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find())
        {
            String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            map.put(m.group(1).toLowerCase(), value);
        }
        return map;
    }

    // create the applet of the page and run it as a browser did
    private void open(URL page) throws Exception
    {
        this.page = page;
        String html = new String(Files.readAllBytes(new File(page.toURI()).toPath()), "UTF-8");
        Map<String, String> applet = null;
        Matcher m = TAG.matcher(html);
        while (m.find())
        {
            Map<String, String> tag = attributes(m.group(2));
            if (m.group(1).equalsIgnoreCase("applet"))
                applet = tag;
            else
                params.put(tag.get("name").toLowerCase(), tag.get("value"));
        }

        String code = applet.get("code").replaceFirst("\\.class$", "");
        final Applet a = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        System.out.println(a.getAppletInfo());
        String[][] info = a.getParameterInfo();
        for (int i = 0; i < info.length; i++)
            System.out.println(String.join("\t", info[i]));

        a.setStub(this);
        a.init();

        final Frame frame = new Frame(page.toString());
        a.setPreferredSize(new Dimension(Integer.parseInt(applet.get("width")),
                                         Integer.parseInt(applet.get("height"))));
        frame.add(a, BorderLayout.CENTER);
        frame.add(status, BorderLayout.SOUTH);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                active = false;
                a.stop();
                a.destroy();
                frame.dispose();
            }
        });
        frame.pack();
        frame.setVisible(true);

        active = true;
        a.start();
    }

    // AppletStub
    public boolean isActive()
    {
        return active;
    }

    public URL getDocumentBase()
    {
        return page;
    }

    public URL getCodeBase()
    {
        return page;
    }

    public String getParameter(String name)
    {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    /**
     * The size request is ignored here; appletviewer resizes the window.
     */
    public void appletResize(int width, int height)
    {
    }

    // AppletContext
    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public void showStatus(String text)
    {
        status.setText(text);
        System.out.println("Status: " + text);
    }

    public void showDocument(URL url)
    {
        System.out.println("Document: " + url);
    }

    public void showDocument(URL url, String target)
    {
        System.out.println("Document: " + url + " in " + target);
    }

    public AudioClip getAudioClip(URL url)
    {
        // This stub gives null for every clip, where a browser would load one.
        return null;
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        // Null here, where a browser enumerates the page's applets.
        return null;
    }

    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return null;
    }
}
