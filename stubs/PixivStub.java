// A stand-in for the pixiv site, for runs and tests on this machine only. It serves just the pages that
// PixivGrabber asks for, each computed from the images in IMAGE_DIR and the one USERNAME and PASSWORD.
// Start: java stubs/PixivStub.java PORT IMAGE_DIR USERNAME PASSWORD (it listens on localhost only).

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Routes every request through one handler on the loopback address: any unmatched path hands out a
 * random session cookie if none was sent, a POST to /index.php with mode=login and matching
 * credentials adds that session to a concurrent set shared across requests, the mode=big page
 * returns an img tag only to sessions in that set, and /img/ returns a file's bytes only when the
 * Referer's illust_id equals the file name less its extension. Any other member_illust.php request
 * lists every file in the folder as a link by that id.
 */
public class PixivStub
{
    public static HttpServer start(int port, File imageDir, String username, String password)
        throws IOException
    {
        Set<String> loggedIn = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            String session = session(exchange);
            
            if(path.equals("/index.php") && exchange.getRequestMethod().equals("POST"))
            {
                Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                
                if(!session.isEmpty() && "login".equals(form.get("mode")) && username.equals(form.get("pixiv_id")) && password.equals(form.get("pass")))
                {
                    loggedIn.add(session);
                }
                
                redirect(exchange, "/");
            } else if(path.equals("/member_illust.php") && "big".equals(query.get("mode")))
            {
                File image = find(imageDir, query.get("illust_id"), true);
                
                if(!loggedIn.contains(session))
                {
                    redirect(exchange, "/");
                } else if(image == null)
                {
                    send(exchange, 404, new byte [0]);
                } else
                {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    send(exchange, 200, ("<img src=\"http://" + host + "/img/" + image.getName() + "\"><script src=\"/big.js\"></script>\n").getBytes(StandardCharsets.UTF_8));
                }
            } else if(path.equals("/member_illust.php"))
            {
                StringBuilder page = new StringBuilder();
                
                for(File image : imageDir.listFiles())
                {
                    page.append("<a href=\"member_illust.php?mode=medium&illust_id=").append(id(image)).append("\">\n");
                }
                
                send(exchange, 200, page.toString().getBytes(StandardCharsets.UTF_8));
            } else if(path.startsWith("/img/"))
            {
                File image = find(imageDir, path.substring(5), false);
                String referer = exchange.getRequestHeaders().getFirst("Referer");
                
                if(image != null && referer != null && id(image).equals(params(URI.create(referer).getRawQuery()).get("illust_id")))
                {
                    send(exchange, 200, Files.readAllBytes(image.toPath()));
                } else
                {
                    send(exchange, 403, new byte [0]);
                }
            } else
            {
                if(session.isEmpty())
                {
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; path=/");
                }
                
                send(exchange, 200, new byte [0]);
            }
        });
        server.start();
        return server;
    }
    
    /**
     * The file in the folder whose name, or whose name less its extension when byId is set, is the given one.
     */
    private static File find(File imageDir, String name, boolean byId)
    {
        for(File image : imageDir.listFiles())
        {
            if((byId ? id(image) : image.getName()).equals(name))
            {
                return image;
            }
        }
        
        return null;
    }
    
    private static String id(File image)
    {
        String name = image.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }
    
    private static String session(HttpExchange exchange)
    {
        for(String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
        {
            for(String cookie : header.split(";"))
            {
                if(cookie.trim().startsWith("session="))
                {
                    return cookie.trim().substring(8);
                }
            }
        }
        
        return "";
    }
    
    private static Map<String, String> params(String query)
    {
        Map<String, String> params = new HashMap<String, String>();
        
        for(String pair : query == null ? new String [0] : query.split("&"))
        {
            int equals = pair.indexOf('=');
            
            if(equals > 0)
            {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        
        return params;
    }
    
    private static void redirect(HttpExchange exchange, String location)
        throws IOException
    {
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, new byte [0]);
    }
    
    static void send(HttpExchange exchange, int status, byte [] body)
        throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
    
    public static void main(String [] args)
        throws IOException
    {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("Listening on http://localhost:" + args[0]);
    }
}
