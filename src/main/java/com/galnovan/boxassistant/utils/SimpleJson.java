/*
 * Splits a JSON-like character sequence into flat key/value pairs with a character-by-character
 * state machine, never throwing on malformed text. Each call to getNextKeyValue resumes at the
 * shared position `pos` and returns one pair, or null once input runs out. The shared buffer `buf`
 * collects the key and then the value, so calls must be made one after another on a single
 * instance.
 */
package com.galnovan.boxassistant.utils;

/**
 * JSON 解析器<br>
 * 只解析目标 JSON 串的键值<br>
 * 优点是不会因格式错误导致解析异常<br>
 */
public class SimpleJson {

	public class JsonKeyValue {
		public String key;
		public String val;
	}

	CharSequence json;
	/**
	 * Index of the next character to read; it is kept between calls so repeated calls walk through
	 * successive pairs.
	 */
	int pos;
	StringBuffer buf;

	public SimpleJson(CharSequence sb) {
		json = sb;
		pos = 0;
		buf = new StringBuffer(256);
	}
	
	/**
	 * States: 0 finds the key's opening quote, 1 collects the key, 2 waits for ':', 4 reads the
	 * value, 5 reads a quoted string, 6 reads a brace value, and 7 handles one escaped character
	 * before going back to returnState. A brace value is the raw text up to the first '}'.
	 */
	public JsonKeyValue getNextKeyValue() {
		JsonKeyValue item = new JsonKeyValue();
		if (buf.length() > 0)
			buf.delete(0, buf.length());
		int state = 0;
		int returnState = 0;
		int jsonLen = json.length();
		while (pos < jsonLen) {
			char c = json.charAt(pos);
			switch (state) {
			case 0: // 寻找键名开始"
				if (c == '"')
					state = 1;
				break;
			case 1: // 键名
				if (c == '"') {
					item.key = buf.toString().trim();
					buf.delete(0, buf.length());
					state = 2;
				} else {
					buf.append(c);
				}
				break;
			case 2: // 寻找冒号
				if (c == ':')
					state = 4;
				break;
			case 4: // 读取值
				if (c == '"') {
					state = 5;
				} else if (c == '{') {
					state = 6;
				} else if (c == ',' || c == '}') {
					// An unquoted value ends at ',' or '}', and that character is consumed; for
					// "cmd_port":20020, the value is "20020", with any whitespace dropped.
					pos++;
					item.val = buf.toString();
					return item;
				} else if (c == '\\') {
					state = 7;
					returnState = 4;
				} else if (!Character.isWhitespace(c)) {
					buf.append(c);
				}
				break;
			case 5: // 字符串值
				if (c == '"') {
					pos++;
					item.val = buf.toString();
					return item;
				}else if (c == '\\') {
					state = 7;
					returnState = 5;
				} else {
					buf.append(c);
				}
				break;
			case 6: // 对象值
				if (c == '}') {
					pos++;
					item.val = buf.toString();
					return item;
				} else {
					buf.append(c);
				}
				break;
			case 7: //转义字符
				if(c=='/'){
					// 只保留 '/'，不保留反斜杠
					buf.append(c);
					state = returnState;
				}else if(c=='u' || c=='U'){
					if(json.length()<pos+5){
						return null;
					}
					try{
						CharSequence hex = json.subSequence(pos+1, pos+5);
						int unicode = Integer.parseInt(hex.toString(), 0x10);
						buf.append((char)unicode);
					}catch(Exception e){
					}
					// The digits are skipped even when parsing failed above, so bad hex drops
					// silently.
					pos += 4;
					state = returnState;
				} else {
					buf.append(c);
					state = returnState;
				}
				break;
			}
			pos++;
		}
		// A trailing unquoted value with no ',' or '}' after it is also lost here.
		return null; // 没有更多键值或 json 格式有问题
	}

	public static void main(String[] args) {
		String str = "  {\"platform\":\"T2\","
				+ "\"cmd_port\":20020,"
				+ "\"http_server_port\":8080,"
				+ "\"phone_id\":\"ios223344556677\","
				+ "\"stb_id\":\"box12345678910\","
				+ "\"pvr_support\":\"yes\"}";
		SimpleJson json = new SimpleJson(str);
		while(true){
			JsonKeyValue kv = json.getNextKeyValue();
			if(kv==null) break;
			System.out.println(kv.key+":"+kv.val);
		}
	}
}
