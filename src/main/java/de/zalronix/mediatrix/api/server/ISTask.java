/*
 * Declares server operations on tasks: storing, loading by id, loading children and first
 * children, checking whether a task can close, and deleting. It also has several lookups that take
 * an untyped parameter list.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Task;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

/** Server API of ServerTask, as its callers use it. */
public interface ISTask {

    boolean store(Connection con, Task aufgabe) throws SQLException;

    Task load(Connection con, int id) throws SQLException;

    List<Task> loadFirstChild(Connection con, int id) throws SQLException;

    boolean canClose(Connection con, int id) throws SQLException;

    boolean delete(Connection con, int id) throws SQLException;

    /**
     * The caller passes a HashSet of tasks along with the parent id, so Task's equals and hashCode
     * decide which entries count as duplicates in it.
     */
    List<Task> loadChildren(Connection con, int parentid, HashSet<Task> allChilderens) throws SQLException;

    List<Task> loadTasks(Connection con, List<Object> param) throws SQLException;

    List<Task> loadTaskFromCostumer(Connection con, List<Object> param) throws SQLException;

    List<Task> loadFromCustomer(Connection con, List<Object> param) throws SQLException;

    List<Task> getTasks(Connection con, List<Object> param) throws SQLException;
}
