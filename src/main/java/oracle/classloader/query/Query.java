package oracle.classloader.query;

import java.io.Serializable;

/**
 * A query run by the {@link QueryProcessor}: created by class name with a no-argument
 * constructor, then executed with the arguments given after the name.
 */
public interface Query {

    /** @return the help text of this query */
    String getDescription();

    /**
     * Run the query.
     *
     * @param args the query arguments
     * @return the result of the query, or null
     */
    Serializable execute(String[] args) throws Exception;
}
