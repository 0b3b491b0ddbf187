/*
 * Tests QueryProcessor along two paths. executeQuery defines a Query class from raw bytes in a new
 * loader, runs it and returns either its result or the error. executeQueries runs a "+"-separated
 * list of queries and sends each outcome to the given Logger. The first test compiles a probe that
 * reports its own loader, that loader's parent and the loader that resolves app.Words. The second
 * test captures log records to show that a failing query is logged at SEVERE and the rest of the
 * list still runs.
 */
package oracle.classloader.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.classloader.ClassLoaderQuery;

import org.junit.jupiter.api.Test;

class QueryProcessorTest extends App
{
    @Test
    void runsQueryBytesInAFreshQueryLoader() throws Exception
    {
        // The probe casts its defining loader to PolicyClassLoader, so the query loader must be
        // one. Its result joins the loader's name, its parent's name, the loader of app.Words and
        // the number of arguments.
        compile(dir, "q", "Probe", "package q; public class Probe implements oracle.classloader.query.Query {"
            + " public String getDescription() { return null; } public java.io.Serializable execute(String[] a) throws Exception {"
            + " oracle.classloader.PolicyClassLoader l = (oracle.classloader.PolicyClassLoader) getClass().getClassLoader();"
            + " return l.getName() + ' ' + l.getParent().getName() + ' ' + l.loadClass(\"app.Words\").getClassLoader().getName() + a.length; } }");
        byte[] bytes = Files.readAllBytes(dir.resolve("q/q/Probe.class"));
        // query1 main main2 means the first query loader, parented by main, with Words from main
        // and two arguments. The second run gets query2, and its null arguments reach the query as
        // an empty array, giving main0.
        assertEquals("query1 main main2", QueryProcessor.executeQuery("q.Probe", bytes, new String[] { "a", "b" }));
        assertEquals("query2 main main0", QueryProcessor.executeQuery("q.Probe", bytes, null));
        // Each loader is closed once its query has run.
        assertNull(ClassLoaderQuery.findLoader("query1"));
        // A one-byte class file cannot be defined, and the ClassFormatError is returned as the
        // query's result rather than thrown.
        assertTrue(QueryProcessor.executeQuery("q.Probe", new byte[1], null) instanceof ClassFormatError);
    }

    @Test
    void aFailedQueryIsLoggedAndTheNextRuns()
    {
        List<LogRecord> records = new ArrayList<>();
        // An anonymous logger with parent handlers turned off keeps every record in the list and
        // off the console.
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { } });
        // The three parts fail differently: an unknown loader, an unknown query class (Nope) and
        // an unclosed parenthesis. executeQueries still returns true.
        assertTrue(QueryProcessor.executeQueries("ListClasses(nosuch) + Nope + ListClasses(lib", log));
        assertEquals("SEVERE", records.get(0).getLevel().getName());
        assertEquals("Loader \"nosuch\" not found.", records.get(0).getThrown().getMessage());
        assertTrue(records.get(1).getThrown() instanceof ClassNotFoundException);
        assertTrue(records.get(2).getThrown() instanceof IllegalArgumentException);
        records.clear();
        // Exit adds no record of its own, so the only record is the ListClasses report:
        // lib.Greeting followed by ReportQuery.EOL.
        QueryProcessor.executeQueries("ListClasses(lib)+Exit", log);
        assertEquals(1, records.size());
        assertEquals("lib.Greeting" + ReportQuery.EOL, records.get(0).getMessage());
    }
}
