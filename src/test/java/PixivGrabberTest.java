import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import zennoto.PixivGrabber;

public class PixivGrabberTest
{
    @Test
    public void mainWithFewerThanFourArgumentsPrintsUsageAndMakesNoRequest() throws Exception
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(output, true));
        
        try
        {
            PixivGrabber.main(new String [] {"username", "password", "out"});
        } finally
        {
            System.setOut(console);
        }
        
        // A request here could only fail, and would print "IO Exception." after the usage line.
        assertEquals("Usage: java -jar PixivGrabber.java username password outputDir [pixiv urls separated by spaces]" + System.lineSeparator(), output.toString());
    }
}
