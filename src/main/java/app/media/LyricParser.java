/*
 * Parses lyric text with bracketed header and time tags into header fields and a time-ordered list
 * of HashMaps. Each HashMap holds "offset" in milliseconds as a string and "content". parseAll()
 * feeds each trimmed line to parseLine(), whose timed entries go through insertSorted().
 * findLineIndex() maps a playback time, shifted by the header offset, to a list index.
 */
package app.media;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//LyricParser解析歌词文件并将转换歌词文本转换为包含键值对的HashMap键值对的列表
//lines的每个item有两个键,这个分别是时间和时间对应的歌词文本,代表同一行的时间和歌词
public class LyricParser {

	public String text="";
	
	private String title="";
	private String artist="";
	private String album="";
	private String by="";
	/**
	 * Milliseconds subtracted from the playback time in findLineIndex(); set by an [offset:]
	 * header or setOffset().
	 */
	private int offset=0;
	
	//按时间从小到大排序的歌词行列表
	private ArrayList lines=null;
	
	public LyricParser(String text){
		lines=new ArrayList();
		this.text=text;
		parseAll();
	}
	
	public LyricParser(File file){
		lines=new ArrayList();
		this.text=readFile(file);
		parseAll();
	}

	/**
	 * Inserts before the first entry with a strictly larger time, so entries with equal times keep
	 * the order they were parsed in.
	 */
	private void insertSorted(HashMap map){
		int offset=Integer.parseInt(""+map.get("offset"));
		int count=lines.size();
		for(int i=0;i<count;i++){
			int currentOffset=Integer.parseInt(""+((HashMap)lines.get(i)).get("offset"));
			if(offset<currentOffset){
				lines.add(i, map);
				return;
			}
		}
		lines.add(map);
	}
	
	public String getText(){
		return text;
	}
	
	/**
	 * Returns an empty string for a missing or not-ready file; each line gets a newline back, and
	 * a read error returns what was read so far.
	 */
	public String readFile(File file){
		String ret="";
		if(!file.exists()){
			return ret;
		}
		try (BufferedReader br=new BufferedReader(new FileReader(file))) {
			if(!br.ready()){
				return ret;
			}
			while(true){
				String line=br.readLine();
				if(line==null){
					break;
				}
				line=line+"\n";
				ret=ret+line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns 0 for an empty list, -1 before the first line and the last index at or after the
	 * last line. Otherwise it returns the i with l <= time < r; with lines at 0, 5000 and 12000 ms
	 * and offset 500, time 6000 becomes 5500, giving 1.
	 */
	public int findLineIndex(int time){
		int count=lines.size();
		if(count<=0){
			return 0;
		}
		time-=offset;
		int minDelay=Integer.parseInt(""+((HashMap)lines.get(0)).get("offset"));
		if(time<minDelay){
			return -1;
		}
		int maxDelay=Integer.parseInt(""+((HashMap)lines.get(count-1)).get("offset"));
		if(time>=maxDelay){
			return count-1;
		}
		count--;
		for(int i=0;i<count;i++){
			int l=Integer.parseInt(""+((HashMap)lines.get(i)).get("offset"));
			int r=Integer.parseInt(""+((HashMap)lines.get(i+1)).get("offset"));
			if((time>=l)&&(time<r)){
				return i;
			}
		}
		return count>0?count-1:0;
	}
	
	public ArrayList getLines(){
		return lines;
	}
	
	public int getOffset(){
		return offset;
	}
	
	//parseLine方法进行单行文本的解析
	public void parseLine(String line){
		//正则表达式创建对象[ti:]头部字段模式的Matcher可变正则表达式对象,用于正则表达式的检索
		Pattern ptrnTitle=Pattern.compile("\\[ti:(.+?)\\]");
		// Header tags are tried in the order ti, ar, al, by, offset, matched anywhere in the line.
		// The first match stores its value and returns, so that line is never read for time tags.
		Matcher mchTitle=ptrnTitle.matcher(line);
		if(mchTitle.find()){
			title=mchTitle.group(1);
			return;
		}
		//正则表达式创建对象[ar:]头部字段模式的Matcher可变正则表达式对象,用于正则表达式的检索
		Pattern ptrnArtist=Pattern.compile("\\[ar:(.+?)\\]");
		Matcher mchArtist=ptrnArtist.matcher(line);
		if(mchArtist.find()){
			artist=mchArtist.group(1);
			return;
		}
		//正则表达式创建对象[al:]头部字段模式的Matcher可变正则表达式对象,用于正则表达式的检索
		Pattern ptrnAlbum=Pattern.compile("\\[al:(.+?)\\]");
		Matcher mchAlbum=ptrnAlbum.matcher(line);
		if(mchAlbum.find()){
			album=mchAlbum.group(1);
			return;
		}
		//正则表达式创建对象[by:]头部字段模式的Matcher可变正则表达式对象,用于正则表达式的检索
		Pattern ptrnBy=Pattern.compile("\\[by:(.+?)\\]");
		Matcher mchBy=ptrnBy.matcher(line);
		if(mchBy.find()){
			by=mchBy.group(1);
			return;
		}
		//正则表达式创建对象[offset:]头部字段模式的Matcher可变正则表达式对象,用于正则表达式的检索
		Pattern ptrnOffset=Pattern.compile("\\[offset:(.+?)\\]");
		Matcher mchOffset=ptrnOffset.matcher(line);
		if(mchOffset.find()){
			// [offset:500] gives 500; a value that is not an integer throws NumberFormatException
			// out of the constructor.
			offset=Integer.parseInt(mchOffset.group(1));
			return;
		}
		//正则表达式创建对象[\\d+:\\d+.\\d+]时间标签模式的Matcher可变正则表达式对象,用于正则表达式的检索
		Pattern ptrnTime1=Pattern.compile("\\[(\\d+?):(\\d+?).(\\d+?)\\]");
		Matcher mchTime1=ptrnTime1.matcher(line);
		//double型用于存储浮点数
		double offset=0.0;
		// From here on the local double offset shadows the field, so time tags never change the
		// header offset.
		if(mchTime1.find()){
			//能进入如果,那么是[mm:ss.xx]分割时间戳字符串,其中mm代表分钟,ss代表秒数,xx代表秒以下
			String content=line.substring(line.lastIndexOf("]")+1);
			// content is the text after the last ']'. So "[00:10.00][01:20.00]Hi" adds two
			// entries, at 10000 and 80000, both with "Hi".
			Pattern ptrnTimeTag=Pattern.compile("(\\[(\\d+?):(\\d+?).(\\d+?)\\])+?");
			Matcher mchTimeTag=ptrnTimeTag.matcher(line);
			//while结构内逐个提取时间标签,换算为毫秒后与歌词文本一起按时间顺序存储
			while(mchTimeTag.find()){
				String tag=mchTimeTag.group();
				Pattern ptrnTag=Pattern.compile("\\[(\\d+?):(\\d+?).(\\d+?)\\]");
				Matcher mchTag=ptrnTag.matcher(tag);
				if(mchTag.find()){
					// The fraction is read as a decimal: [01:02.50] gives 60000 + 2000 + 500 =
					// 62500, and .5 and .50 both mean 500 ms.
					offset=Integer.parseInt(mchTag.group(1))*60*1000+Integer.parseInt(mchTag.group(2))*1000+Double.parseDouble("0."+mchTag.group(3))*1000;
					//新建HashMap,存入offset字段和content字段
					HashMap item=new HashMap();
					item.put("offset",""+(int)offset);
					item.put("content",content);
					insertSorted(item);
				}
			}
		}
		else{
			//正则表达式创建对象[\\d+:\\d+]时间标签模式的Matcher可变正则表达式对象,用于正则表达式的检索
			Pattern ptrnTime2=Pattern.compile("\\[(\\d+?):(\\d+?)\\]");
			Matcher mchTime2=ptrnTime2.matcher(line);	
			if(mchTime2.find()){
				//能进入if那么是[mm:ss]分割时间戳字符串,其中mm代表分钟,ss代表秒数
				String content=line.substring(line.lastIndexOf("]")+1);
				Pattern ptrnTimeTag=Pattern.compile("(\\[(\\d+?):(\\d+?)\\])+?");
				Matcher mchTimeTag=ptrnTimeTag.matcher(line);
				while(mchTimeTag.find()){
					String tag=mchTimeTag.group();
					Pattern ptrnTag=Pattern.compile("\\[(\\d+?):(\\d+?)\\]");
					Matcher mchTag=ptrnTag.matcher(tag);
					if(mchTag.find()){
						//左边为分钟,*60*1000化为毫秒;右边代表秒钟,*1000化为毫秒
						offset=Integer.parseInt(mchTag.group(1))*60*1000+Integer.parseInt(mchTag.group(2))*1000;
						//新建HashMap,存入offset字段和content字段
						HashMap item=new HashMap();
						// [02:05] is stored as "125000".
						item.put("offset",""+(int)(offset));
						item.put("content",content);
						insertSorted(item);
					}
				}
			}
		}
	}
	
	//parseAll()方法将这些含有时间戳的字符串按行分割,并检测里面的时间转换为毫秒进行排序存储
	public void parseAll(){
		// trim() also drops a trailing carriage return from CRLF text before matching.
		String[] parts=text.split("\n");
		int count=parts.length;
		for(int i=0;i<count;i++){
			String line=parts[i].trim();
			parseLine(line);
		}
	}
	
	/**
	 * Only the text changes and lines is not rebuilt; findLineIndex() sees the new value through
	 * the field at once. With no header, an offset of 300 adds a first line [offset:300], while
	 * setting 0 keeps an existing header as [offset:0].
	 */
	public void setOffset(int offset){
		this.offset=offset;
		Pattern ptrnOffset=Pattern.compile("\\[offset:(.+?)\\]");
		String[] parts=text.split("\n");
		int count=parts.length;
		String newText="";
		boolean exists=false;
		for(int i=0;i<count;i++){
			String line=parts[i].trim();
			Matcher mchOffset=ptrnOffset.matcher(line);
			if(mchOffset.find()){
				line="[offset:"+this.offset+"]";
				exists=true;
			}
			line=line+"\n";
			newText+=line;
		}
		newText=newText.trim();
		if((exists==false)&&(this.offset!=0)){
			text="[offset:"+this.offset+"]"+"\n"+newText;
		}
		else{
			text=newText;
		}
	}
}
