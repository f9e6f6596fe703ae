package com.calvabex.network;

import android.util.Xml;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser
{	
	/**
	 * Returns null on a parse or read error. The stream is always closed, even on failure.
	 */
	public Vector<ContentTable.ContentItem> parseContent(InputStream rssStream, SectionHandler.NewsSection newsSection) 
	{
		Vector<ContentTable.ContentItem> retVal = null;
		
		try 
		{
			try 
			{
				XmlPullParser xmlParser = Xml.newPullParser();
			    xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			    xmlParser.setInput(rssStream, null);
			    retVal = parseRss(xmlParser, newsSection);
			} 
			catch (XmlPullParserException | IOException e) 
			{
				Utils.log(NetworkHelper.class.getName(), "Error in parseContent");
				e.printStackTrace();
			}
		} 
		finally 
		{
			try 
			{
			    rssStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return retVal;
	}
	
	/**
	 * Sends start, end and text events to the Parser. Other event types, such as comments, are
	 * skipped.
	 */
	private Vector<ContentTable.ContentItem> parseRss(XmlPullParser xmlParser, SectionHandler.NewsSection newsSection) throws XmlPullParserException, IOException 
	{
	    int eventType = xmlParser.getEventType();
	    Parser parser = new Parser(xmlParser, newsSection);
		while (eventType != XmlPullParser.END_DOCUMENT) 
		{
		    switch (eventType)
		    {
				case XmlPullParser.START_TAG:
					parser.startTag(xmlParser.getName());
					break;
				case XmlPullParser.END_TAG:
					parser.endTag(xmlParser.getName());
					break;
				case XmlPullParser.TEXT:
					parser.text(xmlParser.getText());
					break;	
		    }
		    eventType = xmlParser.next();
		}
		
		return parser.finish();
	}
	
	private enum State
	{
		inRss,
		inChannel,
		inItem,
		inItemTitle,
		inItemDescription,
		inItemContent,
		inItemLink,
		inItemGuid,
		inItemPaid,
		inItemLastUpdate,
		inItemPubDate,
		inItemAuthor,
		inItemEnclosureUrl,
		inItemCaption,
		inItemDfxp,
		inItemComments,
		inItemShareUrl,
		inMultiMedia,
		inMedia,
		inMediaShareUrl,
		inMediaThumbnail,
		inMediaLink,
		inMediaDfxp,
		inMediaCaption,
		inOther
	}
	
	/**
	 * Keeps two stacks, one state and one tag name per open element. startTag pushes both and
	 * endTag pops both, so they always have the same depth.
	 */
	private class Parser
	{
		Stack<State> states;
		Stack<String> tags;
		  
		XmlPullParser xmlParser;
		SectionHandler.NewsSection newsSection;
		Vector<ContentTable.ContentItem> items;
		JSONObject mediaObject;
		JSONArray mediaArray;
		ContentTable.ContentItem item;
		boolean foundRss;
		boolean foundChannel;
		boolean foundItemTitle;
		boolean foundItemDescription;
		
		private Parser(XmlPullParser xmlParser, SectionHandler.NewsSection newsSection)
		{
			states = new Stack<State>();
			tags = new Stack<String>();
			items = null;
			this.xmlParser = xmlParser;
			this.newsSection = newsSection;
			item = null;
			foundRss = false;
			foundChannel = false;
			mediaObject = null;
			mediaArray = null;
		}
		
		private Vector<ContentTable.ContentItem> finish() throws XmlPullParserException 
		{
			// we should have all matching start/end tags
			if (!states.isEmpty() || !tags.isEmpty())
				throw new XmlPullParserException("Unmatched start tags");
		    
			return items;
		}

		private void startTag(String tagName) throws XmlPullParserException 
		{
			// A tag counts as known only under the parent state listed in its case. Otherwise it
			// gets inOther, and nothing below it is recognized either, e.g. a title inside channel
			// is ignored.
			State state = State.inOther;  // Be pessimistic, assume other...
		    tags.push(tagName);
		    
		    switch(tagName)
		    {
			    case "rss":
				    // rss tag happens only at outermost level
				    if (states.isEmpty())
				    {
					    state = State.inRss;	// change from other
					    if (foundRss)
				    	    throw new XmlPullParserException("Found second rss section");
					    foundRss = true;
				    }
			    	break;
			    	
			    case "channel":
				    // channel tag happens only inside of rss
				    if (states.peek() == State.inRss)
				    {
					    state = State.inChannel;	// change from other
					    if (foundChannel)
						    throw new XmlPullParserException("Found second channel section");
					    // items is created only when a channel opens inside rss. A document
					    // without one returns null from finish().
					    items = new Vector<ContentTable.ContentItem>();
					    foundChannel = true;
				    }
			    	break;
			    	
			    case "item":
			    case "entry":
				    // item tag happens only inside of channel
				    if (states.peek() == State.inChannel)
				    {
					    state = State.inItem;	// change from other
					    item = new ContentTable.ContentItem();
					    // Items default to paid unless a paid element says otherwise.
					    item.setIsPaid(true);
					    item.setSectionId(newsSection.mSectionId);
					    item.setType("story");
					    // Reset for each item, because an item is kept only if it has title text
					    // or a description element.
					    foundItemDescription = false;
					    foundItemTitle = false;
				    }
				    break;
			    	
			    // The icon comes only from the url attribute. text() has no case for
			    // inItemEnclosureUrl, so the element's text is ignored. The same holds for
			    // enclosureurl.
			    case "enclosure":
			    	if (states.peek() == State.inItem){
			    		state = State.inItemEnclosureUrl;
			    		
			    		final String enclosureAttribute = "url";
			    		// An audio or video enclosure makes the item that type (3 or 5).
			    		String mimeType = xmlParser.getAttributeValue(null, "type");
			    		if (mimeType != null && (mimeType.startsWith("audio/") || mimeType.startsWith("video/"))) {
			    			item.setType(mimeType.substring(0, 5));
			    		}
			    		String attrVal = xmlParser.getAttributeValue(null, enclosureAttribute);
			    		if(attrVal != null){
			    			attrVal = attrVal.trim();
			    			item.setIconPath(attrVal);
			    		}
			    	}
			    	break;
			    	
			    case "guid":
			    	// this tag only used inside of item
				    if (states.peek() == State.inItem)
					    state = State.inItemGuid;	// change from other	
				    break;
			    	
			    case "multimedia":
			    	// this tag only used inside of item
				    if (states.peek() == State.inItem)
				    {
					    state = State.inMultiMedia;	// change from other	
					    // Holds the media objects for this item. They are written to the item when
					    // multimedia closes.
					    mediaArray = new JSONArray();
				    }
				    break;

		    	case "title":
				    // title tag only used inside of item
				    if (states.peek() == State.inItem)
					    state = State.inItemTitle;	// change from other
				    break;
			    	
		    	case "description":
				    // description tag only used inside of item
				    if (states.peek() == State.inItem)
				    {
					    state = State.inItemDescription;	// change from other
					    // Set when the tag opens, so even an empty description keeps the item.
					    foundItemDescription = true;
				    }
				    break;

		    	case "link":
				    // link tag only used inside of item or media
				    if (states.peek() == State.inItem)
					    state = State.inItemLink;	// change from other
				    else if (states.peek() == State.inMedia)
					    state = State.inMediaLink;
				    break;
			    	
		    	case "dfxp":
			    	// dfxp tag only used inside of item or media
				    if (states.peek() == State.inItem)
					    state = State.inItemDfxp;	// change from other
				    else if (states.peek() == State.inMedia)
					    state = State.inMediaDfxp;
				    break;
			    	
		    	case "author":
				    // author tag only used inside of item
				    if (states.peek() == State.inItem)
					    state = State.inItemAuthor;	// change from other
				    break;

			    case "enclosureurl":
			    	// enclosureurl tag only used inside of item
			    	if (states.peek() == State.inItem)
					    state = State.inItemEnclosureUrl;	// change from other
				    break;
			    	
			    // createdDate fills the item's pubDate.
			    case "createdDate":
				    // createdDate tag only used inside of item
				    if (states.peek() == State.inItem)
					    state = State.inItemPubDate;	// change from other
				    break;
			    	
			    // pubDate fills the item's modified pub date.
			    case "pubDate":
				    // pubDate tag only used inside of item
				    if (states.peek() == State.inItem)
					    state = State.inItemLastUpdate;	// change from other
				    break;
			    	
			    case "caption":
				    // caption tag only used inside of item or media
				    if (states.peek() == State.inItem)
					    state = State.inItemCaption;	// change from other
				    else if (states.peek() == State.inMedia)
					    state = State.inMediaCaption;
				    break;
				    
			    case "comments":
				    // comments tag only used inside of item
				    if (states.peek() == State.inItem)
					    state = State.inItemComments;	// change from other
				    break;
				    
			    case "content":
				    // content tag only used inside of item
				    if (states.peek() == State.inItem)
					    state = State.inItemContent;	// change from other
				    break;
					
			    case "paid":
				    // paid tag only used inside of item
				    if (states.peek() == State.inItem)
					    state = State.inItemPaid;	// change from other
				    break;					
				    
			    case "share_url":
				    // share_url tag only used inside of item or media
				    if (states.peek() == State.inItem)
					    state = State.inItemShareUrl;	// change from other
				    else if (states.peek() == State.inMedia)
					    state = State.inMediaShareUrl;
				    break;
					
			    case "media":		    
				    // media tag only used inside multimedia
				    if (states.peek() == State.inMultiMedia)
				    {
					    state = State.inMedia;	// change from other
					    mediaObject = new JSONObject();
					    try {
					    	final String type = "type";
					    	final String attrType = xmlParser.getAttributeValue(null, type);
					    	// org.json drops a key put with a null value, so media without a type
					    	// attribute has no "type" key.
					    	mediaObject.put(type, attrType);
					    } catch (JSONException e) {
							e.printStackTrace();
					    }
				    }
				    break;
			    	
			    case "thumbnail":
				    // thumbnail tag only used inside media
				    if (states.peek() == State.inMedia)
				    	state = State.inMediaThumbnail;	// change from other
				    break;
		    }	    
		    states.push(state);
		}

		private void endTag(String tagName) throws XmlPullParserException 
		{
			// there has to be the state that corresponds to the start tag we got when this tag started
		    if (states.isEmpty() || tags.isEmpty())
				throw new XmlPullParserException("Too many end tags");
		    // The popped state belongs to the element that is closing. The switch below uses it to
		    // tell a real item or media element from a same-named tag in the wrong place.
		    State state = states.pop();
			String xmlTag = tags.pop();
			// so far, the end tag should simply pop a state, thus matching the state that was on the stack
			// when the tag was started
			if (!xmlTag.equals(tagName))
			    throw new XmlPullParserException("Mismatched start and end tags \"" + xmlTag + "\" \"" + tagName + "\"");
			switch (tagName)
			{
				case "item":
				case "entry":
				    if (state == State.inItem)
				    {
						// Keeps at most 40 items. Items beyond that, or with neither title text
						// nor a description tag, are dropped, though they are still parsed.
						if((foundItemTitle || foundItemDescription) && items.size() < 40) {
							items.add(item);
						}
					    item = null;	// umm, item is complete
				    }
				    break;
						
			    case "multimedia":
				    if (state == State.inMultiMedia)
				    {
					    // retrieve collected JSON object and process it ... appropriately
					    String mediaString = mediaArray.toString();
					    // Media is stored as the JSON array text, e.g.
					    // [{"type":"video","media":"..."}].
					    item.setMediaList(mediaString);
					    // An item whose only media is an audio or video takes its type, as from an
					    // enclosure (3 or 5).
					    String onlyType = mediaArray.length() == 1 ? mediaArray.optJSONObject(0).optString("type") : "";
					    if (onlyType.equals("audio") || onlyType.equals("video"))
						    item.setType(onlyType);
					    mediaArray = null;
				    }
				    break;
					
			    case "media":		    
				    if (state == State.inMedia)
				    {
				    	// add mediaObject to mediaArray
				    	final int MAX = 100; // Hard to believe that it would need to beat this number...
				    	// At most 100 media entries per item are kept. Later ones are parsed and
				    	// then discarded.
				    	if (mediaArray.length() < MAX)
				    		mediaArray.put(mediaObject);
				    	
					    mediaObject = null;
				    }
				    break;
		    }	    
		}

		private void text(String text) 
		{
			// Text outside the root element is ignored.
			if (states.isEmpty()) 
				return;
			
			switch (states.peek())
			{
				case inItemGuid:
					item.setAssetId(text);
					break;
					
				case inItemTitle:
					item.setTitle(text);
					foundItemTitle = true;
					break;
					
				case inItemDescription:
					item.setDescription(text);
					foundItemDescription = true;
					break;

				case inItemLink:
					item.setUrl(text);
					break;
				
				case inItemDfxp:
					item.setDfxpUrl(text);
					break;
					
				case inItemAuthor:
					item.setAuthor(text);
					break;

				// Date(String) parses the feed text. It is then formatted as yyyy-MM-dd HH:mm:ss
				// because Timestamp.valueOf accepts only that form. Unparsable text is printed and
				// leaves the date unset.
				case inItemLastUpdate:
					try {
						final Date date = new Date(text);
						final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						final String converted = formatter.format(date);
						final Timestamp timeStamp = Timestamp.valueOf(converted);
						item.setModifiedPubDate(timeStamp);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				case inItemPubDate:
					try {
						final Date date = new Date(text);
						final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						final String converted = formatter.format(date);
						final Timestamp timeStamp = Timestamp.valueOf(converted);
						item.setPubDate(timeStamp);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				case inItemCaption:
					item.setCaption(text);
					break;
					
				case inItemComments:
					item.setCommentsUrl(text);
					break;
					
				case inItemContent:
					item.setContent(text);
					break;
					
				case inItemPaid:
					// Any value of 0 or less marks the item free; the whitespace around it is
					// dropped. Non-numeric text throws NumberFormatException, which parseContent
					// does not catch.
					item.setIsPaid(Integer.parseInt(text.trim()) > 0);
					break;
					
				case inItemShareUrl:
					// URL values are trimmed to drop the whitespace around them in the feed.
					item.setShareUrl(text.trim());
					break;
					
				case inMediaThumbnail:
					try {
						mediaObject.put("thumbnail", text.trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
					
				case inMediaLink:
					try {
						mediaObject.put("media", text.trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
					
				case inMediaDfxp:
					try {
						mediaObject.put("dfxp", text.trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
					
				case inMediaCaption:
					try {
						mediaObject.put("caption", text.trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
					
				case inMediaShareUrl:
					try {
						mediaObject.put("share_url", text.trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}
}
