/*
 * Bundles four int values (job, level, nature and hired), set by the constructor.
 */
package org.solvotro.idlebrave;

class OfflineHelper {
	int job;
	int level;
	int nature;
	int hired;
	
	public OfflineHelper(int job,int level,int nature,int hired){
		this.job=job;
		this.level=level;
		this.nature=nature;
		this.hired=hired;
	}
}
