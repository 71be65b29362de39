// Stand-in of the host platform: the rows a query read, in order.
package kd.bos.algo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSet {
	private Iterator<Row> rows;

	public DataSet(List<Row> rows) { this.rows = rows.iterator(); }

	public boolean hasNext() { return rows.hasNext(); }

	public Row next() { return rows.next(); }

	/** Lets go of the rows not read. */
	public void close() { rows = Collections.emptyIterator(); }
}
