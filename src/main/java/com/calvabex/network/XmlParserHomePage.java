package com.calvabex.network;

import android.text.TextUtils;
import android.util.Xml;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Same RSS walk as XmlParser, but it only looks for an item with an enclosure icon.
 */
public class XmlParserHomePage {

	/**
	 * Returns null on a parse or read error. The stream is always closed.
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

	/**
	 * Only states needed to find an item's enclosure. Everything else becomes inOther.
	 */
	private enum State
	{
		inRss,
		inChannel,
		inItem,
		inItemEnclosureUrl,
		inOther
	}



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
			// A tag is recognized only under its listed parent state. Anything else gets inOther,
			// which also hides its children.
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
						// Without a channel inside rss, items stays null and finish() returns
						// null.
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
						item.setIsPaid(true);
						item.setSectionId(newsSection.mSectionId);
						item.setType("story");
					}
					break;

				// Text is never read here, so this state only marks the element.
				case "enclosureurl":
					// enclosureurl tag only used inside of item
					if (states.peek() == State.inItem)
						state = State.inItemEnclosureUrl;	// change from other
					break;

				case "enclosure":
					if (states.peek() == State.inItem){
						state = State.inItemEnclosureUrl;

						final String enclosureAttribute = "url";
						// The icon comes only from the url attribute of enclosure.
						String attrVal = xmlParser.getAttributeValue(null, enclosureAttribute);
						if(attrVal != null){
							attrVal = attrVal.trim();
							item.setIconPath(attrVal);
						}
					}
					break;
			}
			states.push(state);
		}

		private void endTag(String tagName) throws XmlPullParserException
		{
			// there has to be the state that corresponds to the start tag we got when this tag started
			if (states.isEmpty() || tags.isEmpty())
				throw new XmlPullParserException("Too many end tags");
			// The popped state tells a real item from an item-named tag in the wrong place.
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
						// keep only the first item that has an icon
						if(!TextUtils.isEmpty(item.getIconPath()) && !TextUtils.isEmpty(item.getIconPath().trim()) && items.size() < 1)
							items.add(item);
						item = null;	// umm, item is complete
					}
					break;
			}
		}

		/**
		 * Text is not used by this parser. The check and switch only keep its shape the same as
		 * XmlParser.
		 */
		private void text(String text)
		{
			if (states.isEmpty())
				return;

			switch (states.peek())
			{
				default:
					break;
			}
		}
	}

}
