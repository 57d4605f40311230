/*
 * Reads the <progs> section of the saved XML into new Program objects and adds them to a
 * ProgramManager. transientData starts on the <progs> start tag, creates a Program for each <prog>
 * and passes the parser to fillInfos, which sets fields from the child tags and returns on
 * </prog>. Programs are added in file order. That order matters, because group members are later
 * looked up by their position in this list. Any failure, including a number that does not parse,
 * stops the whole section with an XmlParseException.
 */
package com.galnovan.boxassistant.tv.live.persiste;

import com.galnovan.boxassistant.tv.live.ProgramManager;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.utils.XmlPullParseUtil;

import org.xmlpull.v1.XmlPullParser;

public class ProgramPersiste
{
	/**
	 * Tags other than <prog> at this level, such as <count>, are ignored. Reaching END_DOCUMENT
	 * before </progs> throws, and the catch below wraps that exception too, so its message reaches
	 * the caller as the cause.
	 */
	public static void transientData(XmlPullParser parser, ProgramManager progManager) throws XmlParseException
	{
		try {
			Program program = null;
            int event = parser.getEventType();
			  
            while (event != XmlPullParser.END_DOCUMENT) 
            {  
                switch (event) {
	                case XmlPullParser.START_TAG:
	                	if(parser.getName().trim().equals("prog"))
	                		{
	                		program = new Program();
	                		fillInfos(parser,program);
	                		// Runs only after fillInfos has reached </prog>; if fillInfos throws,
	                		// the partly filled program is not added.
	                		progManager.addProgram(program);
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
	 * Fills one program from its child tags until </prog>. A missing or unlisted tag leaves that
	 * field as a new Program holds it, and each value is trimmed before use. Every numeric field
	 * goes through Integer.parseInt, so a value like "12.5", or one outside the int range, throws
	 * NumberFormatException; that is wrapped and aborts the load. Start-tag names are trimmed but
	 * the end-tag name is not.
	 */
	private static void fillInfos(XmlPullParser parser, Program program) throws XmlParseException 
	{
		try {
            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT){  
                switch (event)
                {
                case XmlPullParser.START_TAG:
	                String tagName = parser.getName().trim();
	                
	                if(tagName.equals("type"))
					{
						if(XmlPullParseUtil.isTextTokenValid(parser))
						{
							String type = parser.getText().trim();
							program.setType(Integer.parseInt(type));
						}
					}
	                else if(tagName.equals("stbgroupid"))
					{
						if(XmlPullParseUtil.isTextTokenValid(parser))
						{
							String stbGroupId = parser.getText().trim();
							program.setStbGroupId(Integer.parseInt(stbGroupId));
						}
					}
	                else if(tagName.equals("stblogicid"))
					{
						if(XmlPullParseUtil.isTextTokenValid(parser))
						{
							String stbLogicId = parser.getText().trim();
							program.setStbLogicId(Integer.parseInt(stbLogicId));
						}
					}
	                else if(tagName.equals("tsid"))
	                {
	                	if(XmlPullParseUtil.isTextTokenValid(parser))
	                	{
	                		String tsId = parser.getText().trim();
	                		program.setTsId(Integer.parseInt(tsId));
	                	}
	                }
	                else if(tagName.equals("serviceid"))
					{
						if(XmlPullParseUtil.isTextTokenValid(parser))
						{
							String serviceId = parser.getText().trim();
							program.setServiceId(Integer.parseInt(serviceId));
						}
					}
	                else if(tagName.equals("name"))
	                {
	                	// Name and livePath go through the CDATA check, matching how persisteData
	                	// writes them; the numeric fields use the text check.
	                	if(XmlPullParseUtil.isCDATATokenValid(parser))
	                	{
	                		String name = parser.getText().trim();
	                		program.setName(name);
	                	}
	                }
	                else if(tagName.equals("livePath"))
	                {
	                	if(XmlPullParseUtil.isCDATATokenValid(parser))
	                	{
	                		String livePath = parser.getText().trim();
	                		program.setLivePath(livePath);
	                	}
	                }
	                else if(tagName.equals("logicnum"))
	                {
	                	if(XmlPullParseUtil.isTextTokenValid(parser))
	                	{
	                		String logicNum = parser.getText().trim();
	                		program.setLogicNum(Integer.parseInt(logicNum));
	                	}
	                }
	                else if(tagName.equals("freq"))
	                {
	                	if(XmlPullParseUtil.isTextTokenValid(parser))
	                	{
	                		String freq = parser.getText().trim();
	                		program.setFreq(Integer.parseInt(freq));
	                	}
	                }
	                else if(tagName.equals("modulation"))
	                {
	                	if(XmlPullParseUtil.isTextTokenValid(parser))
	                	{
	                		String modulation = parser.getText().trim();
	                		program.setModulation(Integer.parseInt(modulation));
	                	}
	                }
	                else if(tagName.equals("symbolRate"))
	                {
	                	if(XmlPullParseUtil.isTextTokenValid(parser))
	                	{
	                		String symbolRate = parser.getText().trim();
	                		program.setSymbolRate(Integer.parseInt(symbolRate));
	                	}
	                }
	                else if(tagName.equals("videoPid"))
	                {
	                	if(XmlPullParseUtil.isTextTokenValid(parser))
	                	{
	                		String videoPid = parser.getText().trim();
	                		program.setVideoPid(Integer.parseInt(videoPid));
	                	}
	                }
	                else if(tagName.equals("audioPid"))
	                {
	                	if(XmlPullParseUtil.isTextTokenValid(parser))
	                	{
	                		String audioPid = parser.getText().trim();
	                		program.setAudioPid(Integer.parseInt(audioPid));
	                	}
	                }
	                else if(tagName.equals("pcrPid"))
	                {
	                	if(XmlPullParseUtil.isTextTokenValid(parser))
	                	{
	                		String pcrPid = parser.getText().trim();
	                		program.setPcrPid(Integer.parseInt(pcrPid));
	                	}
	                }
	                break;
                case XmlPullParser.END_TAG:
                	if(parser.getName().equals("prog"))
					{
						return;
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
