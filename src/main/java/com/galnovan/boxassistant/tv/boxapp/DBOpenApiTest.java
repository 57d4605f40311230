/*
 * Manual check of DBOpenApi. main requests the first 20 VOD list items. The brief callback logs
 * them and asks a new instance for the first item's details. The detail callback then releases the
 * semaphore that main is blocked on.
 */
package com.galnovan.boxassistant.tv.boxapp;

import com.galnovan.boxassistant.ALog;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class DBOpenApiTest implements AppBriefListener,AppDetailListener{

	Semaphore sem = new Semaphore(0);
	
	public boolean test()
	{
		DBOpenApi dbapi = new DBOpenApi();

		dbapi.requestAppList(DBOpenApi.API_LIST, DBOpenApi.MODID_VOD, 0, 20, this);
		return true;
	}
	
	@Override
	public void OnBriefRequestFinished(ArrayList<AppBrief> briefs) {
		// An empty or failed list releases the semaphore at once, so main does not wait forever.
		if(briefs == null || briefs.isEmpty()){
			sem.release();
			return;
		}
		for(int i=0; i < briefs.size(); i++){
			ALog.fmt("DBOpenApiTest","%02d %s",i, briefs.get(i));
		}
		DBOpenApi dbapi = new DBOpenApi();
		dbapi.requestAppDetail(briefs.get(0), this);
	}
	
	@Override
	public void OnDetailRequestFinished(AppDetail detail) {
		ALog.fmt("DBOpenApiTest","%s",detail);
		sem.release();
	}
	
	public static void main(String[] args){
		DBOpenApiTest apitest = new DBOpenApiTest();
		apitest.test();
		apitest.sem.acquireUninterruptibly();
	}

}
