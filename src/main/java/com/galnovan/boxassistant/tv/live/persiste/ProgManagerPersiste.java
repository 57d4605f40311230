/*
 * Saves the manager's programs and groups to a per-box XML file in the app's files directory,
 * keeps a backup copy beside it, and loads them back. persisteProgManager writes the main file
 * and, if it still exists afterwards, copies it to the backup. transisentProgManager reads the
 * main file, or the backup if the main file is missing or fails to parse. transientData hands the
 * <progs> and <groups> sections to ProgramPersiste and ProgGroupPersiste on one shared parser.
 * Without a connected target box, whose stbId names both files, neither entry point does anything.
 */
package com.galnovan.boxassistant.tv.live.persiste;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.tv.live.ProgramManager;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.bean.ProgramGroup;
import com.galnovan.boxassistant.tv.live.util.FileUtil;
import com.galnovan.boxassistant.utils.XmlPullParseUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProgManagerPersiste 
{
	/**
	 * Built once when the class loads, so AssistantApplication.appContext must be set by then. It
	 * is an absolute prefix; "_<stbId>.xml" or "_<stbId>_bak.xml" is appended to it.
	 */
	private static final String DATA_PRE = AssistantApplication.appContext.getFilesDir().getAbsolutePath() + "/" + "dvb_live_progInfos";
	private static ProgManagerPersiste gatewayProgManagerPersis = null;
	
	private ProgManagerPersiste(){}
	/**
	 * Creates the single instance on first call; every other member is static and does not use it.
	 */
	public static ProgManagerPersiste getInstance()
	{
		if(gatewayProgManagerPersis == null)
			gatewayProgManagerPersis = new ProgManagerPersiste();
		return gatewayProgManagerPersis;
	}
	
	/**
	 * Deletes every file in the files directory whose name contains dvb_live_progInfos, so the
	 * main and backup files of all boxes go at once. Does nothing if listFiles returns null, and
	 * returns true whatever the deletes do.
	 */
	public static boolean clearAllPersisteFile()
	{
		File dataFile = new File(AssistantApplication.appContext.getFilesDir().getAbsolutePath() + "/");
		File[] files = dataFile.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				return -1 != file.getName().indexOf(new File(DATA_PRE).getName());
			}
		});
		if(null != files)
		{
			for (int i = 0; i < files.length; i++) 
			{
				if(files[i].exists())
					files[i].delete();
			}
		}
		return true;
	}
	/**
	 * Returns false when no box is connected or when neither file exists. Example: for stbId A1 it
	 * reads dvb_live_progInfos_A1.xml, or dvb_live_progInfos_A1_bak.xml if the first is missing.
	 */
	public static boolean transisentProgManager(ProgramManager iProgManager, Class<? extends ProgramGroup> progGroupsClass)
	{
		BoxInfo bi = ConnectionManager.getInstance().getTarget();
		if(bi == null)
			return false;
		
		String progInfo = DATA_PRE + "_" + bi.stbId + ".xml";
		String progInfo_bak = DATA_PRE + "_" + bi.stbId + "_bak.xml";
		
		File file = new File(progInfo);
		if(!file.exists())
		{
			file = new File(progInfo_bak);
			if(!file.exists())
				return false;
		}
		
		// A file that fails to parse is deleted so it is not tried again. What it added is cleared
		// before the backup loads; if the backup loads, it is copied back under the main name.
		if(!transientData(iProgManager,progGroupsClass,file))
		{
			//document file is wrong
			file.delete();
			//try to use the bak document file 
			if(!file.getAbsolutePath().equals(progInfo_bak))
			{
				// Reached only when the main file failed. DATA_PRE is absolute, so the path test
				// above is true exactly when the failed file was the backup itself.
				file = new File(progInfo_bak);
				if(file.exists())
				{
					iProgManager.clearPubGroups();
					iProgManager.clearPriGroups();
					iProgManager.getAllPrograms().clear();
					if(transientData(iProgManager,progGroupsClass,file))
					{
						File fileNew = new File(progInfo);
						// Restores the main file from the backup that just loaded, so the next
						// load reads the main file again.
						FileUtil.copyFile(file, fileNew);
						return true;
					}
					else
						file.delete();
				}
			}
			return false;
		}
		return true;
	}
	/**
	 * Reads one file into iProgManager and returns true only on reaching </proginfos>. <progs>
	 * must come before <groups>, because group members are found by position in the already-loaded
	 * program list; persisteData writes them in that order. Parser errors, I/O errors and
	 * XmlParseException all return false after printing a stack trace, and the finally block
	 * closes the stream whenever it was opened.
	 */
	private static boolean transientData(ProgramManager iProgManager, Class<? extends ProgramGroup> progGroupsClass, File file)
	{
        FileInputStream in = null;
        try {
        	in = new FileInputStream(file);
        	XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();  
            XmlPullParser parser = xppf.newPullParser();
            parser.setInput(in, "UTF-8"); 
            
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) 
            {
                switch (event) {  
                case XmlPullParser.START_TAG:
	                String tagName = parser.getName();
	                if(tagName.equals("version"))
	        		{
	                	if(XmlPullParseUtil.isCDATATokenValid(parser))
	                	{
	                		String version = parser.getText().trim();
	                		iProgManager.setVersion(version);
	                	}
	        		}
	                else if(tagName.equals("groups"))
                	{
                		// The section reader returns on its matching end tag, so the next() below
                		// moves past it; the break only leaves the switch.
                		ProgGroupPersiste.transientData(parser, iProgManager, progGroupsClass);
                		break;
                	}
                	else if(tagName.equals("progs"))
					{
						ProgramPersiste.transientData(parser, iProgManager);
						break;
					}
	                break;  
	            case XmlPullParser.END_TAG:
	            	if(parser.getName().trim().equals("proginfos"))
	                {  
	                    return true;  
	                }
	            	break;
                }
	            event = parser.next();
            } 
            // document ended without </proginfos>
            return false;
		}
		catch(FileNotFoundException e)
        {
			e.printStackTrace();
        } catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlParseException e) {
			e.printStackTrace();
		}
		finally
		{
			if(null != in)
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return false;
	}
	/**
	 * Writes the main file fresh, then replaces the backup with a copy of it. persisteData deletes
	 * the file when an IOException occurs, so the existence check keeps a failed write from
	 * replacing the last good backup.
	 */
	public static void persisteProgManager(ProgramManager progManager)
	{
		BoxInfo bi = ConnectionManager.getInstance().getTarget();
		if(bi == null)
			return;
		String progInfo = DATA_PRE + "_" + bi.stbId + ".xml";
		String progInfo_bak = DATA_PRE + "_" + bi.stbId + "_bak.xml";
		
		File file = new File(progInfo);
		if(file.exists())
			file.delete();
		
		persisteData(progManager,file);
		if(!file.exists())
			return;
		
		File fileback = new File(progInfo_bak);
		if(fileback.exists())
			fileback.delete();
		
		FileUtil.copyFile(file, fileback);
	}
	/**
	 * Writes the XML by hand, one line at a time. Strings go in CDATA and numbers as plain text.
	 * The <count> elements are written, but the readers here ignore them. Only creating or opening
	 * the file can throw IOException, because PrintStream records write errors internally instead
	 * of throwing.
	 */
	private static void persisteData(ProgramManager progManager, File file)
	{
		try 
		{
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			PrintStream ps = new PrintStream(fos);
			ps.println("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
			ps.println("<proginfos>");
	    	
			ps.println(" <version><![CDATA[" + progManager.getVersion() + "]]></version>");
			
			ps.println(" <progs>");
				List<Program> progs = progManager.getAllPrograms();
				Iterator<Program> progIterator = progs.iterator();
				ps.println("  <count>" + progs.size() + "</count>");
				while(progIterator.hasNext())
				{
					Program dvbProg = progIterator.next();
					ps.println("  <prog>");
					ps.println("   <type>" + dvbProg.getType() + "</type>");
					ps.println("   <stbgroupid>" + dvbProg.getStbGroupId() + "</stbgroupid>");
					ps.println("   <stblogicid>" + dvbProg.getStbLogicId() + "</stblogicid>");
					ps.println("   <tsid>" + dvbProg.getTsId() + "</tsid>");
					ps.println("   <serviceid>" + dvbProg.getServiceId() + "</serviceid>");
					ps.println("   <name><![CDATA[" + dvbProg.getName() + "]]></name>");
					ps.println("   <livePath><![CDATA[" + dvbProg.getLivePath() + "]]></livePath>");
					ps.println("   <logicnum>" + dvbProg.getLogicNum() + "</logicnum>");
					ps.println("   <freq>" + dvbProg.getFreq() + "</freq>");
					ps.println("   <modulation>" + dvbProg.getModulation() + "</modulation>");
					ps.println("   <symbolRate>" + dvbProg.getSymbolRate() + "</symbolRate>");
					ps.println("   <videoPid>" + dvbProg.getVideoPid() + "</videoPid>");
					ps.println("   <audioPid>" + dvbProg.getAudioPid() + "</audioPid>");
					ps.println("   <pcrPid>" + dvbProg.getPcrPid() + "</pcrPid>");
					ps.println("  </prog>");
				}
			ps.println(" </progs>");
			
			ps.println(" <groups>");
				List<ProgramGroup> groups = progManager.getAllGroups();
				ps.println("  <count>" + groups.size() + "</count>");
				Iterator<ProgramGroup> groupIterator = groups.iterator();
				while (groupIterator.hasNext()) 
				{
					ProgramGroup group = groupIterator.next();
					ps.println("  <group>");
					ps.println("   <qualifier>" + group.getQualifier() + "</qualifier>");
					ps.println("   <type>" + group.getType() + "</type>");
					ps.println("   <name><![CDATA[" + group.getName() + "]]></name>");
					ps.println("   <progs>");
						Iterator<Program> groupProgIter = group.getPrograms().iterator();
						ps.println("    <count>" + group.getPrograms().size() + "</count>");
				    	while (groupProgIter.hasNext()) 
				    	{
							ps.println("    <prog>");
				    			Program dvbProg = groupProgIter.next();
				    			// Each member is written as its position in the full program list
				    			// written above, so reading it back depends on that order. A
				    			// member not in that list is written as -1, which the reader
				    			// drops.
				    			ps.println("     <index>" + progs.indexOf(dvbProg) + "</index>");
				    		ps.println("    </prog>");
						}
				    ps.println("   </progs>");
					ps.println("  </group>");
				}
			ps.println(" </groups>");
			
			ps.println("</proginfos>");
			ps.flush();
			ps.close();
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}
	}
}
