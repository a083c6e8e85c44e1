/*
 * Turns a page number, or a list of numbers joined by a separator, into decimal, two-digit,
 * alphabetic or Roman text as a FormatType selects.
 */
import java.util.Iterator;
import java.util.List;

public class PageLabel {
	private FormatType type;
	private int number;
	private List values;
	private String separator;
	
	public PageLabel(int number, FormatType type) {
		this.number = number;
		this.type = type;
	}
	
	public PageLabel(List values, String separator, FormatType type) {
		this.values = values;
		this.separator = separator;
		this.type = type;
	}
	
	public String format() {
		// With no list, the single number is formatted; list entries must be Integers, and the
		// separator goes only between them.
		if (values == null) {
			return formatNumber(type, number);
		}
		
		StringBuffer sb = new StringBuffer();
		
		Iterator i = values.iterator();
		while (i.hasNext()) {
			Integer n = (Integer)i.next();
			sb.append(formatNumber(type, n.intValue()));
			if (i.hasNext()) {
				sb.append(separator);
			}
		}
		
		return sb.toString();
	}
	
	public static String formatNumber(FormatType type, int number) {
		String s;
		if (type == FormatType.LOWER_ALPHA || type == FormatType.LOWER_ALPHA_ALT) {
			s = toAlpha(number).toLowerCase();
		}
		else if (type == FormatType.UPPER_ALPHA || type == FormatType.UPPER_ALPHA_ALT) {
			s = toAlpha(number).toUpperCase();
		}
		else if (type == FormatType.LOWER_ROMAN) {
			s = toRoman(number).toLowerCase();
		}
		else if (type == FormatType.UPPER_ROMAN) {
			s = toRoman(number).toUpperCase();
		}
		else if (type == FormatType.ZERO_PADDED) {
			// Only numbers under 10 get a leading zero: 7 gives 07, while 123 stays 123.
			s = (number >= 10? "" : "0") + number;
		}
		else {
			s = Integer.toString(number);
		}
		
		return s;
	}
	
	private static String toAlpha(int number) {
		String result = "";
		while (number > 0) {
			// 1 -> A, 26 -> Z, 27 -> AA
			int k = (number - 1) % 26;
			number = (number - 1) / 26;
			result = (char)(k + 'A') + result;
		}
		
		return result;
	}

	private static String toRoman(int number) {
		int[] ints = {1000,900,500,400,100,90,50,40,10,9,5,4,1};  
        String[] romans = {"M","CM","D","CD","C", "XC","L","XL","X","IX","V","IV","I"};
        StringBuffer sb = new StringBuffer();  
  
        // Greedy: each value is used as often as it fits, so 1994 gives M, CM, XC, IV; zero or a
        // negative number gives an empty string, and large numbers repeat M.
        for (int i = 0; i < ints.length; i++) {
            int count = number / ints[i];
            for (int j = 0; j < count; j++) {
                sb.append(romans[i]);  
            }  
            number -= ints[i] * count;  
        }
        
        return sb.toString();  
    }
}
