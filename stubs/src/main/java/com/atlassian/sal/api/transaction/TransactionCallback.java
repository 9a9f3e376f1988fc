// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T>
{
    T doInTransaction();
}
