/*
 * Builds URLs that name a resource inside a code source and serves their content. Once the
 * "code-source" protocol is registered, create makes code-source URLs whose Connection reads the
 * data, length and modified time through SharedCodeSourceSet. It finds the resource by the path
 * before and after '!'. Otherwise create falls back to plain file: or jar: URLs. create registers
 * the handler itself on first use when the environment allows auto-install.
 */
package oracle.classloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import oracle.classloader.util.ClassLoadEnvironment;
import oracle.classloader.util.URLHandlerFactory;
import oracle.classloader.util.URLParseUtil;

public class SharedCodeSourceURL extends URLStreamHandler
{
    public static final String PROTOCOL = "code-source";
    public static final String JAR_PROTOCOL = "jar";
    public static final String FILE_PROTOCOL = "file:";

    public static final SharedCodeSourceURL HANDLER = new SharedCodeSourceURL();

    private static boolean registered;
    private static boolean triedRegistration;

    /**
     * Registration is tried only once, as triedRegistration is set first. The test URL proves the
     * handler is live. An Error from either step leaves registered false, so create keeps using
     * its fallback URLs.
     */
    public static void register() throws IOException
    {
        if(!triedRegistration){

            triedRegistration = true;

            try{
                URLHandlerFactory.register(PROTOCOL,HANDLER);

                // try it out:
                new URL(PROTOCOL + ":/foo");

                registered = true;

            }catch(Error e){
            }
        }
    }

    public static URL create(URL codeSourceURL, String relativePath)
    {
        try{
            if(!triedRegistration && ClassLoadEnvironment.autoInstallURLHandlerFactory())
                register();

            String canonicalPath = codeSourceURL.getPath();
            StringBuilder buffer = new StringBuilder(canonicalPath.length() + relativePath.length() + 1);
            buffer.append(canonicalPath);
            buffer.append('!');
            // For example, path "/a/x.jar" and relative path "p/C.class" build
            // "/a/x.jar!/p/C.class".
            if(!relativePath.startsWith("/"))
                buffer.append('/');
            buffer.append(URLParseUtil.encodePath(relativePath));

            if(registered){
                return new URL(PROTOCOL,null,0,buffer.toString(),HANDLER);
            }
            else if(canonicalPath.endsWith("/")){
                // A directory holds plain files: "file:/d/a/B.class".
                buffer.delete(canonicalPath.length(),canonicalPath.length() + 2);
                // Dropping the two characters after the directory path removes the '!' and the
                // slash after it, so "/d/!/a/B.class" becomes "/d/a/B.class".
                return new URL(FILE_PROTOCOL + buffer);
            }
            else{
                // This gives a jar URL such as "jar:file:/a/x.jar!/p/C.class".
                buffer.insert(0,FILE_PROTOCOL);
                return new URL(JAR_PROTOCOL,null,0,buffer.toString());
            }
        }catch(IOException e){
            // An IOException from register is rethrown unchecked, so callers need no throws
            // clause.
            throw new Error(e);
        }
    }  


    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        if(protocol.equals(PROTOCOL))
            return HANDLER;        
        return null;
    }

    protected URLConnection openConnection(URL u) throws IOException
    {
        return new Connection(u);
    }

    static class Connection extends URLConnection
    {
        public Connection(URL theURL)
        {
            super(theURL);
        }
        public void connect()
        {
        }

        public String getContentType()
        {
            String file = url.getPath();

            // look up the content type by the last path element
            int i = file.lastIndexOf('/');
            // "/x.jar!/p/C.class" yields "C.class". A path ending in '/' or with no inner slash is
            // looked up whole.
            if(i > 0 && i + 1 < file.length())
                file = file.substring(i + 1);
            return getFileNameMap().getContentTypeFor(file);
        }

        public int getContentLength()
        {
            // The length is -1 when the code source or inner path is not found.
            return (int) SharedCodeSourceSet.getResourceLength(url);
        }

        public long getLastModified()
        {
            return SharedCodeSourceSet.getLastModifiedTime(url);
        }

        public InputStream getInputStream() throws IOException
        {
            return SharedCodeSourceSet.getResourceStream(url);
        }
    } 
}
