/*
 * Single-method callback handed the SMManagedObject passed to dataChanged.
 */
package ch.fenrivo.orm;

public interface DataChangeListener {
	public void dataChanged(SMManagedObject theObject);
}
