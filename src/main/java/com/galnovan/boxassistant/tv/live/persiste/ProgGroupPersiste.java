/*
 * Reads the <groups> section of the saved program-info XML into ProgramManager groups, starting
 * from a parser already positioned on the <groups> start tag. transientData makes one group of the
 * requested class per <group>, fillInfos fills it, fillProgramsInGroup walks its member list, and
 * getProgramInParser maps each member index to a program from progManager.getAllPrograms(). Each
 * helper starts at the tag that triggered it and returns on that tag's matching end tag, so the
 * caller's next() moves past it.
 */
package com.galnovan.boxassistant.tv.live.persiste;

import com.galnovan.boxassistant.tv.live.ProgramManager;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.bean.ProgramGroup;
import com.galnovan.boxassistant.utils.XmlPullParseUtil;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ProgGroupPersiste
{
	/**
	 * Loops until </groups>. Reaching END_DOCUMENT first, or any failure inside, throws
	 * XmlParseException. The catch below wraps every Exception, including the one thrown here, so
	 * the missing-tag message reaches the caller as the cause.
	 */
	public static void transientData(XmlPullParser parser, ProgramManager progManager, Class<? extends ProgramGroup> groupClass) throws XmlParseException
	{
		try {
			ProgramGroup group = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) 
            {  
                switch (event) {  
	                case XmlPullParser.START_TAG:  
	                	if(parser.getName().trim().equals("group"))
	                	{
	                		// Needs an accessible no-argument constructor in groupClass; if
	                		// newInstance fails, the error is wrapped like any other.
	                		group = groupClass.newInstance();
	                		fillInfos(parser,progManager,group);
	                		// The qualifier is a bit mask. A group with both QUALIFIER_PUB and
	                		// QUALIFIER_PRI set is added to both lists; one with neither bit is
	                		// parsed but kept by neither.
	                		if((group.getQualifier() & ProgramGroup.QUALIFIER_PUB) != 0)
	                		{
	                			progManager.addPubGroup(group);
	                		}
	                		if((group.getQualifier() & ProgramGroup.QUALIFIER_PRI) != 0)
	                		{
	                			progManager.addPriGroup(group);
	                		}
	                	}
	                    break;  
	                case XmlPullParser.END_TAG:  
	                	
	                	if(parser.getName().equals("groups"))  
	                    {  
		                    return;
	                    }  
	                    break;
                }
                
                event = parser.next();  
            }
            throw new XmlParseException("no </groups> tag match <groups>");
		} catch (Exception e) {
			throw new XmlParseException(e);
		}
	}
	
	/**
	 * Fills one group and returns at </group>. Qualifier and name are set as soon as they are
	 * read, but the type waits in groupType until </group>. A group cut off before its end tag
	 * therefore never gets a type. A non-numeric <qualifier> or <type> throws
	 * NumberFormatException, which is wrapped.
	 */
	private static void fillInfos(XmlPullParser parser, ProgramManager progManager, ProgramGroup group) throws XmlParseException 
	{
		try {
			int groupType = 0;
            int event = parser.getEventType();
			  
            while (event != XmlPullParser.END_DOCUMENT){  
                switch (event) {
                case XmlPullParser.START_TAG:
	                String tagName = parser.getName();
	                
	                if(tagName.equals("qualifier"))
					{
						if(XmlPullParseUtil.isTextTokenValid(parser))
						{
							String qualifier = parser.getText().trim();
							group.setQualifier(Integer.parseInt(qualifier));
						}
					}
	                else if(tagName.equals("type"))
					{
						if(XmlPullParseUtil.isTextTokenValid(parser))
						{
							String type = parser.getText().trim();
							groupType = Integer.parseInt(type);
						}
					}
	                else if(tagName.equals("name"))
	                {
	                	if(XmlPullParseUtil.isCDATATokenValid(parser))
	                	{
	                		String name = parser.getText().trim();
	                		group.setName(name);
	                	}
	                }
	                else if(tagName.equals("progs"))
					{
	                	// Hands the parser over for the member list; it comes back on </progs>, so
	                	// this loop never sees that end tag.
	                	fillProgramsInGroup(parser,progManager,group);
					}
	                break;
                case XmlPullParser.END_TAG:
                	if(parser.getName().equals("group"))
					{
                		group.setType(groupType);
						return;
					}
                	break;
                }
                event = parser.next();
            } 

            throw new XmlParseException("no </group> tag match <group>");
		} catch (Exception e) {
			throw new XmlParseException(e);
		}
	}
	
	/**
	 * Collects members until </progs>. A member that resolves to null is skipped, so a group can
	 * hold fewer programs than the file lists.
	 */
	private static void fillProgramsInGroup(XmlPullParser parser,ProgramManager progManager, ProgramGroup group) throws XmlParseException
	{
		try {
            int event = parser.getEventType();
			  
            while (event != XmlPullParser.END_DOCUMENT){  
                switch (event) {
                case XmlPullParser.START_TAG:  
                	if(parser.getName().trim().equals("prog"))
                	{
                		Program program = getProgramInParser(parser,progManager);
                		if(program != null)
                			group.addProgramSlient(program);
                	}
	                break;
                case XmlPullParser.END_TAG:
                	if(parser.getName().equals("progs"))
					{
						return;
					}
                	break;
                }
                event = parser.next();
            } 

            throw new XmlParseException("no </progs> tag match <progs>");
		} catch (Exception e) {
			throw new XmlParseException(e);
		}
	}
	/**
	 * Resolves one <prog> through its <index>, a position in progManager.getAllPrograms(), so
	 * programs must be loaded first. index starts at -1, so a <prog> with no usable <index> yields
	 * null. Example: with 3 programs loaded, indices 0 to 2 return programs; 3 or -1 return null.
	 */
	private static Program getProgramInParser(XmlPullParser parser,ProgramManager progManager) throws XmlParseException
	{
		try {
			int index = -1;
            int event = parser.getEventType();
			  
            while (event != XmlPullParser.END_DOCUMENT){  
                switch (event) {
                case XmlPullParser.START_TAG:
	                if(parser.getName().trim().equals("index"))
	                {
	                	if(XmlPullParseUtil.isTextTokenValid(parser))
	                	{
	                		String value = parser.getText().trim();
	                		index = Integer.parseInt(value);
	                	}
	                }
	                break;
                case XmlPullParser.END_TAG:
                	if(parser.getName().trim().equals("prog"))
					{
                		List<Program> programs = progManager.getAllPrograms();
						return (index >= 0 && index < programs.size())?programs.get(index):null;
					}
                	break;
                }
                event = parser.next();
            } 

            throw new XmlParseException("no </prog> tag match <prog>");
		} catch (Exception e) {
			throw new XmlParseException(e);
		}
	}
}
