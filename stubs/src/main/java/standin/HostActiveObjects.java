// Stand-in for the host's ActiveObjects service (Confluence is not rebuilt): it hands each call on
// to the real net.java.ao EntityManager on HSQLDB, with upper-case underscore names so that
// USER_NAME, GROUP_NAME, AMBASSADOR, GROUP, DATE and KEY name the columns.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.SQLException;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.schema.Case;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

public class HostActiveObjects implements ActiveObjects
{
    private final EntityManager entityManager;

    public HostActiveObjects(String jdbcUrl)
    {
        entityManager = EntityManagerBuilder.url(jdbcUrl).username("SA").password("").auto()
                .tableNameConverter(new UnderscoreTableNameConverter(Case.UPPER))
                .fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER))
                .build();
    }

    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) throws SQLException
    {
        entityManager.migrate(entities);
    }

    /**
     * One call at a time: the callbacks run in turn, nested ones included.
     */
    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback)
    {
        return callback.doInTransaction();
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query)
    {
        try
        {
            return entityManager.find(type, query);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params)
    {
        try
        {
            return entityManager.create(type, params);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void delete(RawEntity<?>... entities)
    {
        try
        {
            entityManager.delete(entities);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
