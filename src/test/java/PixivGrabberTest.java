/*
 * Tests PixivGrabber against a local HTTP server built by PixivStub. pointAt aims the grabber at
 * that server through the pixiv.url and pixiv.login system properties, or at a closed port when
 * the test wants a failure. console captures what the grabber prints so the tests can check its
 * messages. Each test either checks the bytes of the saved files or checks that the output folder
 * ends up empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zennoto.PixivGrabber;

public class PixivGrabberTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    private interface Job
    {
        void run() throws Exception;
    }
    
    /**
     * Swaps System.out for an autoflushing buffer and runs the job. The finally block restores the
     * real stream even when the job throws. Returns everything the job printed.
     */
    private static String console(Job job) throws Exception
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(output, true));
        
        try
        {
            job.run();
        } finally
        {
            System.setOut(console);
        }
        
        return output.toString();
    }
    
    /**
     * These properties are global to the JVM and stay set into later tests, so each test calls
     * pointAt or sets pixiv.url itself.
     */
    private static String pointAt(int port)
    {
        System.setProperty("pixiv.url", "http://localhost:" + port);
        System.setProperty("pixiv.login", "http://localhost:" + port + "/index.php");
        return "http://localhost:" + port + "/member_illust.php?id=1";
    }
    
    /**
     * Port 0 lets the system pick a free port, and try-with-resources closes the socket before
     * returning. Nothing then listens there, so a connection to it is refused unless another
     * program takes the port meanwhile.
     */
    private static int closedPort() throws Exception
    {
        try(ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
    
    /**
     * HttpServer routes each request to the longest matching context path, so "/a/" or "/b/" takes
     * over from the stub's "/" context for paths under it.
     */
    private static void serve(HttpServer site, String path, String page)
    {
        site.createContext(path, exchange -> PixivStub.send(exchange, 200, page.getBytes()));
    }
    
    @Test
    public void mainWithFewerThanFourArgumentsPrintsUsageAndMakesNoRequest() throws Exception
    {
        // Any request to the closed port would print "IO Exception." after the usage line.
        pointAt(closedPort());
        
        // Three arguments are one fewer than main needs, so the exact usage line and one line
        // separator must be all that is printed.
        assertEquals("Usage: java -jar PixivGrabber.java username password outputDir [pixiv urls separated by spaces]" + System.lineSeparator(),
            console(() -> PixivGrabber.main(new String [] {"username", "password", "out"})));
    }
    
    @Test
    public void logsInAndGrabsEveryImageOfAMembersPage() throws Exception
    {
        File images = folder.newFolder("images");
        // The file names 101 and 202 become the illust ids that the stub lists on the member page.
        byte [] first = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        byte [] second = {(byte) 0xFF, (byte) 0xD8, 3, 4, 5};
        Files.write(new File(images, "101.png").toPath(), first);
        Files.write(new File(images, "202.jpg").toPath(), second);
        HttpServer site = PixivStub.start(0, images, "user", "secret");
        // Neither "new" nor "out" exists yet, so the assertions below only pass if the grabber
        // creates both levels.
        File output = new File(folder.getRoot(), "new/out");
        
        try
        {
            String memberPage = pointAt(site.getAddress().getPort());
            PixivGrabber grabber = new PixivGrabber();
            grabber.authenticate("user", "secret");
            grabber.grabImages(output.getPath(), memberPage);
        } finally
        {
            // Stopping in finally frees the port even when grabbing throws.
            site.stop(0);
        }
        
        assertArrayEquals(first, Files.readAllBytes(new File(output, "101.png").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(output, "202.jpg").toPath()));
    }
    
    @Test
    public void oddPagesAndRefusedImagesSaveNothingAndStopNothing() throws Exception
    {
        // The image folder is empty, so the stub's /img/ handler finds no file and answers 403.
        HttpServer site = PixivStub.start(0, folder.newFolder("images"), "user", "secret");
        String address = "http://localhost:" + site.getAddress().getPort();
        File output = new File(folder.getRoot(), "out");
        // Each page is both the list and the big page: an id in single quotes or at the line's end, then an
        // image address that breaks at the line's end and leads to a closed port, or one that the site refuses.
        serve(site, "/a/", "<a href='member_illust.php?mode=medium&illust_id=7'>\n<img src=\"http://localhost:" + closedPort() + "/7.png\n\">\n");
        serve(site, "/b/", "member_illust.php?mode=medium&illust_id=8\n<img src=\"" + address + "/img/8.png\">\n");
        String printed;
        
        try
        {
            printed = console(() ->
            {
                // pixiv.url is set per page before grabbing. The "/list" address lies under the
                // served context, so it gets the same page.
                for(String page : new String [] {"/a", "/b"})
                {
                    System.setProperty("pixiv.url", address + page);
                    new PixivGrabber().grabImages(output.getPath(), address + page + "/list");
                }
            });
        } finally
        {
            site.stop(0);
        }
        
        // Passing the captured output as the message shows it when the check fails.
        assertTrue(printed, printed.contains("illust_id=7 as") && printed.contains("Could not download file: " + address + "/img/8.png"));
        // File.list gives null for a folder that does not exist, so this line requires the folder
        // to exist but hold nothing.
        assertEquals(0, output.list().length);
    }
    
    @Test
    public void unreachableSitePrintsTheErrorAndSavesNothing() throws Exception
    {
        // authenticate is never called here, so the member page request is the one that meets the
        // closed port.
        String memberPage = pointAt(closedPort());
        PixivGrabber grabber = new PixivGrabber();
        File output = new File(folder.getRoot(), "out");
        
        assertTrue(console(() -> grabber.grabImages(output.getPath(), memberPage)).contains("IO Exception."));
        assertEquals(0, output.list().length);
    }
}
