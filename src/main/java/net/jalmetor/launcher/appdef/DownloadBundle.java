/*
 * Collects the resources to download and sums their declared sizes for the progress totals.
 */
package net.jalmetor.launcher.appdef;

import java.util.ArrayList;
import java.util.List;

public class DownloadBundle
{
	List<Resource> _resources = new ArrayList<Resource>();
	int _totalByteCount = 0;
	
	void add(Resource r)
	{
		_resources.add(r);
		_totalByteCount+=r.getSize();
	}
}
