/*
 * Holds the state of one open book: the path prefix used as its id, the page count, the current
 * page, and a name-to-link table parsed from an ad string. It turns page indexes into image paths
 * and builds each page's overlay from a Page subclass chosen by page number. updateUI must run
 * before start, which acts only on the page object that updateUI stored.
 */
package com.dalnetia.wedding;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.util.Hashtable;

public class BookController {
	int pages = 0;
	String bookid = "";
	int nowPage = 0;
	Context myContext;
	MediaPlayer bgPlayer;
	MediaPlayer mediaPlayer;
	Page pageObject = null;
	Hashtable adTable = new Hashtable();
	
	public BookController(Context context)
	{
		myContext = context;
	}
	
	/**
	 * Splits on "[||]" into entries and each entry on "@", storing only entries with exactly two
	 * parts: "a@x[||]b@y" gives a→x and b→y, while "c" or "a@b@c" is skipped. A later duplicate
	 * name replaces the earlier one, and null input leaves the table empty.
	 */
	public void setADLink(String adlinks)
	{
		adTable.clear();
		
		if(adlinks == null)
		{
			Log.i("ad", "no adlinks");
			return;
		}
		else
		{
			Log.i("ad", adlinks);
			
			String[] items = StringProcessor.paser3(adlinks);
			
			if(items!=null)
			for(String temp:items)
			{
				String[] items1 = StringProcessor.paser7(temp);
				
				if(items1!=null && items1.length == 2)
				{
					Log.i("ad", items1[0]);
					
					adTable.put(items1[0],items1[1]);
				}
			}
		}		
	}
	
	public String getInfo(String name)
	{
		return (String)adTable.get(name);
	}	
	
	public void setBookId(String id)
	{
		bookid = id;
	}
	
	public String getBookId()
	{
		return bookid;
	}
	
	public void setPages(int count)
	{
		pages = count;
	}
	
	public int getTotalPageNumber()
	{
		return pages;
	}	
	
	public void setNowPageNumber(int number)
	{
		nowPage = number;
	}
	
	public int getNowPageNumber()
	{
		return nowPage;
	}
	
	public void showweb(String url) {
		Intent tempIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		myContext.startActivity(tempIntent);
	}
	
	/**
	 * Page indexes are 0-based but file names are 1-based and zero-padded to two digits, so page 0
	 * gives "01.png" and page 9 gives "10.png"; the book id is prepended with no separator added.
	 */
	public BitmapDrawable getBackgroundImage(int page) throws FileNotFoundException
	{
		String filepages = String.format("%02d", page+1);
		return Tools.GetImage(myContext, bookid+"WeddingBook/"+filepages+".png");
	}
	
	public BitmapDrawable getRealBackgroundImage() throws FileNotFoundException
	{
		String filepages = String.format("%02d", nowPage+1);
		return Tools.GetImageBG(myContext, bookid+"WeddingBook/"+filepages+".png");
	}
	
	public void next()
	{
		((TransformActivity)myContext).nextPage();
	}


	/**
	 * Loads the class named Page plus the number (page 3 gives Page3) and lets it fill the layout;
	 * pageObject is set only after that returns. With no such class the fallback page is stored
	 * without drawing, and if instantiation fails the previous pageObject stays.
	 */
	public void updateUI(RelativeLayout ui, int page)
	{
		Log.d("updaeUI", page + "");
		
		try 
		{
			Class clazz = Class.forName("com.dalnetia.wedding.Page"+page);
			
			try 
			{
				Page p = (Page)clazz.newInstance();
				
				p.updateUI(this, ui);
				pageObject = p;	
			} 
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			} 
			catch (InstantiationException e) 
			{
				e.printStackTrace();
			}
		} 
		catch (ClassNotFoundException e) 
		{
			pageObject = new NoVisiualUIPage();
			Log.i("updaeUI", "no visible ui");
		}
	}
	
	public void start(RelativeLayout ui)
	{
		if(pageObject!=null)
		{
			Log.i("pageObject", pageObject.getClass().toString());
			
			pageObject.start(this, ui);
		}
	}
}
