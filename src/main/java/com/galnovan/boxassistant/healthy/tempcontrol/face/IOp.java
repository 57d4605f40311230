/*
 * Declares load, insert ("Inster"), update and delete against an ETDB, plus item access by
 * position and a count.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.face;

import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;

public interface IOp
{
	void Load(ETDB db);
	void Inster(ETDB db);
	void Update(ETDB db);
	void Delete(ETDB db);
	public Object GetItem(int pos);
	public int	GetCount();
}
