package org.valnerex.hybrid;

import java.util.Comparator;

/**
 * Compares the views according to their zIndex for sorting.
 */
public class QCViewComparator implements Comparator<QCView>
{
	@Override
	public int compare(QCView o1, QCView o2)
	{
		// Ascending: a lower z-index sorts first and a higher one later.
		return o1.getZIndex() - o2.getZIndex();
	}
}
