/*
 * Logs into a pixiv site with one shared HttpClient and saves the illustrations linked from given
 * listing pages into a directory. The constructor fetches the front page, authenticate posts the
 * login form, and grabImages scans each listing for illust_id= values. For each id it fetches the
 * "big" page, takes its first src=" address and streams that file to disk. All requests reuse the
 * same client, so cookies from earlier responses go out with later ones, and main relies on that
 * call order. Errors are printed and skipped rather than thrown.
 */
package zennoto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class PixivGrabber
{
    /**
     * Shared by every request, so its cookie state carries the login from authenticate into later
     * page and file fetches.
     */
    private final HttpClient pixivClient = new HttpClient();
    /**
     * Prefix for every id page URL built in grabImages; the pixiv.url system property overrides
     * it.
     */
    private final String pixivUrl = System.getProperty("pixiv.url", "http://www.pixiv.net");
    
    public PixivGrabber()
    {
        GetMethod frontPage = new GetMethod(pixivUrl);
        
        frontPage.setRequestHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
        frontPage.setFollowRedirects(true);
        
        // Only primes the client's session before login; network errors are printed, not thrown,
        // and the response is never read.
        executeMethod(frontPage);
    }
    
    public void authenticate(String username, String password)
    {
        // The pixiv.login property can override the address; the response is never checked, so a
        // wrong password is not reported here.
        PostMethod loginPage = new PostMethod(System.getProperty("pixiv.login", "https://www.pixiv.net/index.php"));
        
        loginPage.setRequestHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
        
        NameValuePair [] data =
        {
            new NameValuePair("mode","login"),
            new NameValuePair("pixiv_id", username),
            new NameValuePair("pass", password)
        };
        
        loginPage.setRequestBody(data);
        
        executeMethod(loginPage);
    }
    
    public void grabImages(String outputDirPath, String url)
    {
        File outputDir = new File(outputDirPath);
        // The result is ignored; if the directory cannot be made, each later file write fails and
        // is reported per file.
        outputDir.mkdirs();
        
        GetMethod imagePage = new GetMethod(url);
        
        imagePage.setRequestHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
        
        imagePage.setFollowRedirects(true);
        
        executeMethod(imagePage);
        
        // No body stream leaves nothing to parse, so this listing is skipped without a message.
        InputStream imagePageStream = getStream(imagePage);
        
        if(imagePageStream == null)
        {
            return;
        }
        
        BufferedReader imagePageReader = new BufferedReader(new InputStreamReader(imagePageStream));
        
        System.out.println("Parsing "+url+".");
        
        // Ids are all collected and the reader closed before any are fetched. Duplicates are kept,
        // so an id linked twice is downloaded twice, the second copy overwriting the first.
        ArrayList<String> imagePageUrlList = new ArrayList<String>();
        String imagePageBody = readLine(imagePageReader);
        
        while(imagePageBody != null)
        {
            // The next search starts where copying stopped, so each occurrence is handled once;
            // e.g. illust_id=123" gives pixivUrl + "/member_illust.php?mode=big&illust_id=123".
            for(int index = imagePageBody.indexOf("illust_id="); index != -1; index = imagePageBody.indexOf("illust_id=", index))
            {
                // skip past "illust_id=" and copy the id up to the closing quote, double or single, or the line's end
                index += 10;
                String imagePageUrl = pixivUrl + "/member_illust.php?mode=big&illust_id=";
                
                // Only quotes end the id, so illust_id=5&type=x" yields the id text 5&type=x.
                while(index < imagePageBody.length() && "\"'".indexOf(imagePageBody.charAt(index)) == -1)
                {
                    
                    imagePageUrl += imagePageBody.charAt(index);
                    ++index;
                }
                
                imagePageUrlList.add(imagePageUrl);
            }
            
            imagePageBody = readLine(imagePageReader);
        }
        
        closeQuietly(imagePageReader);
        
        for(String imagePageUrl : imagePageUrlList)
        {
            grabImage(outputDirPath, imagePageUrl);
        }
    }
    
   
    
    private void grabImage(String outputDirPath, String url)
    {
        GetMethod imagePage = new GetMethod(url);
        
        imagePage.setRequestHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
        // Every "big" becomes "medium", e.g. mode=big turns into mode=medium; this variant is the
        // Referer here and is passed on to downloadFile.
        url = url.replace("big", "medium");
        imagePage.setRequestHeader("Referer", url);
        
        imagePage.setFollowRedirects(true);
        
        executeMethod(imagePage);
        InputStream imagePageStream = getStream(imagePage);
        
        if(imagePageStream == null)
        {
            return;
        }
        
        BufferedReader imagePageReader = new BufferedReader(new InputStreamReader(imagePageStream));
        
        boolean imageFound = false;
        String imageUrl = "";
        String imagePageBody = readLine(imagePageReader);
        
        // Only the first src=" address is taken.
        while(imagePageBody != null && !imageFound)
        {
            for(int index = imagePageBody.indexOf("src=\""); index != -1 && !imageFound; index = imagePageBody.indexOf("src=\"", index))
            {
                // skip past src=" and copy the address up to the closing quote or the line's end
                index += 5;
                
                // Only a double quote ends the address; with no closing quote on the line, the
                // rest of the line is taken.
                while(index < imagePageBody.length() && imagePageBody.charAt(index) != '"')
                {
                    imageUrl += imagePageBody.charAt(index);
                    ++index;
                }
                
                imageFound = true;
            }
            
            imagePageBody = readLine(imagePageReader);
        }
        
        closeQuietly(imagePageReader);
        
        // Empty when no src=" was found or its value was "", so no download is tried.
        if(imageUrl.isEmpty())
        {
            return;
        }
        
        // Takes the text after the last slash, e.g. .../img/123.jpg gives 123.jpg; with no slash,
        // lastIndexOf returns -1 and the whole address becomes the name.
        String filename = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
        
        downloadFile(url, imageUrl, new File(outputDirPath, filename));
    }
    
    private void downloadFile(String originUrl, String url, File file)
    {
        GetMethod fileGrabber = new GetMethod(url);
        
        fileGrabber.setRequestHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
        fileGrabber.setRequestHeader("Referer", originUrl);
        
        fileGrabber.setFollowRedirects(true);
        
        executeMethod(fileGrabber);
        
        // Printed before the status is checked, so it also appears for downloads that then fail.
        System.out.println("Downloading file "+url+" from "+originUrl+" as "+file+".");
        
        InputStream in = getStream(fileGrabber);
        
        // No stream means the request failed; an error status is not saved as the image.
        if(in == null || fileGrabber.getStatusCode() != HttpStatus.SC_OK)
        {
            System.out.println("Could not download file: "+url);
            return;
        }
        
        // Both the response stream and the file are closed on exit; an IO error partway through
        // leaves a partly written file behind.
        try(in; FileOutputStream out = new FileOutputStream(file))
        {
            byte [] buffer = new byte [1024];
            
            int count = -1;
            
            while((count=in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            
            out.flush();
        } catch (IOException ioe)
        {
            System.out.println("Could not download file: "+url);
        }
    }
    
    private void executeMethod(HttpMethod method)
    {
        try
        {
            // The status code is discarded here; downloadFile checks the status itself after this
            // returns.
            pixivClient.executeMethod(method);
        } catch (HttpException e)
        {
            System.out.println("Http Exception.");
        } catch (IOException e)
        {
            System.out.println("IO Exception.");
        }
    }
    
    private InputStream getStream(GetMethod page)
    {
        try
        {
            // Null from here means a read failure, and callers treat it as nothing to process.
            return page.getResponseBodyAsStream();
        } catch (IOException ioe)
        {
            return null;
        }
    }
    
    private String readLine(BufferedReader reader)
    {
        try
        {
            // Any exception counts as end of input, so the scanning loops just stop at a read
            // error.
            return reader.readLine();
        } catch (Exception e)
        {
            return null;
        }
    }
    
    private void closeQuietly(BufferedReader reader)
    {
        try
        {
            // Closing the reader also closes the response stream under it.
            reader.close();
        } catch (IOException e)
        {
        }
    }
    
    public static void main(String [] args)
        throws Exception
    {
        // Needs username, password, outputDir and at least one listing URL; every argument from
        // index 3 on is grabbed in turn.
        if(args.length < 4)
        {
            System.out.println("Usage: java -jar PixivGrabber.java username password outputDir [pixiv urls separated by spaces]");
            return;
        }
        
        PixivGrabber imageGrabber = new PixivGrabber();
        
        imageGrabber.authenticate(args[0], args[1]);
        
        String outputDirPath = args[2];
        
        for(int i = 3; i < args.length; ++i)
        {
            imageGrabber.grabImages(outputDirPath, args[i]);
        }
    }
}
