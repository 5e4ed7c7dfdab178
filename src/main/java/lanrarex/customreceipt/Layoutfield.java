/*
 * Parses one semicolon-separated piece of a template line into a field id, layout, width,
 * alignment, size flags and prefix, which TemplateLine sums and CustomReceipt renders. It reads
 * three syntaxes: {rawh:…}/{rawd:…} byte lists, the braced {{id:layout:format:prefix}} form, and
 * the short id_prefix:layout form, where the id's case and letter count set bold and wide. Paths
 * that reach the shared defaults at the end turn the layout letter into an alignment and a fixed
 * or variable width. plength is the width that fixed fields take up in the line.
 */
package lanrarex.customreceipt;

import java.util.ArrayList;
import java.util.List;

public class Layoutfield {
	

	public String fieldId;
	public String layoutId;
	public String layoutStr;
	
	
	/**
	 * length is the character width of a fixed field; plength is the width TemplateLine counts,
	 * doubled for a wide fixed field.
	 */
	public int length;
	public int plength;

	public boolean isFixedLength = true;
	public int alignment;
	
	public boolean isBold = false;
	public boolean isWide = false;
	
	public String prefix = "";
  
  // raw ESC bytes, 0....255
  public int[] rawbytes = new int[0];

	/**
	 * Alignment values; the initial alignment 0 matches neither.
	 */
	public static int RIGHT =1;
	public static int LEFT =2;
	

	public Layoutfield(String description) {
		
	    String trimmedVal = description.trim().toLowerCase();
	    
	    // RAW bytes (ESC?)
	    if ((trimmedVal.startsWith("{rawh:") || trimmedVal.startsWith("{rawd:")) && trimmedVal.endsWith("}")) {
	      
	    	rawbytes = new int[0];
	      
	      Boolean isDec =  true;
	      if (trimmedVal.startsWith("{rawh:"))
	        isDec = false;

	      String[] linestr = trimmedVal.split(":");
	      String byteStr = linestr[1];

	      // remove }
	      byteStr = byteStr.substring(0,byteStr.length()-1);
	      
	      String[] byteStrArr = byteStr.split(" ");
	      
	      Integer v;

	      try {
	      
	        List<Integer> intlist = new ArrayList<Integer>();
	        for (int i = 0; i < byteStrArr.length; i++) {
	          String singleValue = byteStrArr[i].trim();
	          if (singleValue.compareToIgnoreCase("")!=0) {
	          if (isDec)
	            v = Integer.parseInt(singleValue);
	          else
	            v = Integer.parseInt(singleValue, 16);
	            intlist.add(v);
	          }
	        }
	          
	        int lenOfRawBytes = intlist.size();
	        rawbytes = new int[lenOfRawBytes];
	        for (int j=0; j<lenOfRawBytes; j++) {
	          rawbytes[j] = intlist.get(j).intValue();
	        }
	      } catch (Exception ex) {
	        
	      }

	      // Returning here skips the defaults, so a RAW field stays fixed with plength 0 and takes
	      // no line width.
	      this.fieldId = "RAW";
	      return;
	    }
	    if (description.trim().startsWith("{{") && description.trim().endsWith("}}")) 
	    {
			 	/*
				|{{TYPE:v:FEATURE:PREFIX}}
				|{{{ABCVAR1_D0:v}}
				|{{{ABCVAR1_D0::hochbreit}}
				|{{{ABCVAR1_D0:v:hochbreit}}
				|{{{ABCVAR1_D0:v:breit:}}
				|{{{ABCVAR1_D0:v:hoch:Wichtig}}
				 */
	        
	      String line = description.trim();
	      
	      // Example: "{{M9:r:hochbreit:Total}}" gives fieldId "M9", layout "r", wide and bold, and
	      // prefix "Total". A prefix is read only from a fourth part, whose last two characters
	      // are cut off; with three parts the braces are removed from the format instead. Fewer
	      // than three parts returns at once.
	      String[] linestr = line.split(":");
	      if (linestr.length < 3 ) { // bad line
	          return;
	      }
	      
	      fieldId = linestr[0];
	      // substring(2) removes the leading "{{".
	      fieldId = fieldId.substring(2, fieldId.length()).trim();
	     
	      
	      
	      if (linestr.length >= 4) {
	        prefix = linestr[3];
	        // remove }} from  |{{M9:r:hochbreit:}}
	        prefix = prefix.substring(0, prefix.length()-2).trim();
	      }
	      
	      
	      //Formats
	      String wideOrHigh = linestr[2].replace("}}", "").trim().toLowerCase();
	      // A format not listed here leaves both flags false.
	      if (  wideOrHigh.compareTo("")==0 || wideOrHigh.compareTo("normal")==0){
	        isWide = false;
	        isBold = false;
	      }
	      else if (wideOrHigh.compareTo("breit")==0){
	        isWide = true;
	        isBold = false;
	      }
	      else if (wideOrHigh.compareTo("hoch")==0){
	        
	        isWide = false;
	        isBold = true;
	      }
	      else if (wideOrHigh.compareTo("hochbreit")==0){
	        isWide = true;
	        isBold = true;
	      }
	      
	      
	      // LEN
	      layoutStr = "v";
	      
	      String lLen = linestr[1].trim().toLowerCase();
	      // A non-empty layout is kept whole, so its length sets the width of an "l" or "r"
	      // layout: "rrrrrr" is a right-aligned field six wide. "links" and "rechts" are mapped to
	      // "v" and "w".
	      if (lLen.compareToIgnoreCase("")!=0)       layoutStr = lLen;
	      if (lLen.compareTo("links")==0)            layoutStr = "v";
	      if (lLen.compareTo("rechts")==0)           layoutStr = "w";
	      
	      layoutId = layoutStr.substring(0,1);
	    }
	    else {
		    
			// look for prefix in field name
			String[] parts = description.split(":");
			// Example: "p_Total:l" gives fieldId "p" and prefix "Total"; only the text before the
			// first underscore and the part right after it are kept.
			fieldId = parts[0].trim();
			
	    String[] fieldParts = fieldId.split("_");
	    if (fieldParts.length >1){
	    	prefix = fieldParts[1];
	    	fieldId = fieldParts[0];
	    }
			
			
			// is bold/wide ?
	        if (fieldId.length()>1) 
	    	{
	        	fieldId = fieldId.substring(0,1);
	        	isWide = true;
	    	}
			
			if (fieldId.toUpperCase().compareTo(fieldId) == 0) 
			{
				isBold = true;
			}
			
			// Static text is split only at its first ':' so it may contain colons: "s:Time: 12"
			// keeps "Time: 12".
			if (fieldId.compareToIgnoreCase("s")==0 ){
				parts = description.split(":",2);
			}

            if (fieldId.compareToIgnoreCase("f")==0 ){
                isFixedLength = false;
            }
      
			// pass1 - default
			layoutId = "v";
			layoutStr = "v";

			// Without a ':' the constructor returns here, before the defaults below, so alignment
			// and length keep their initial 0.
			if (parts.length <= 1) {
				return;
			} else {
				String layoutPart = parts[1];
				
	       // trim only for fields other than s and f
				if (fieldId.compareToIgnoreCase("s")!= 0 
				&& fieldId.compareToIgnoreCase("f")!= 0  ) {
					layoutPart = layoutPart.trim();
				}
				if (layoutPart.length() > 0)
					layoutId = layoutPart.substring(0,1);
				layoutStr = layoutPart;
			}
	    }

			// defaults
      if (fieldId.compareToIgnoreCase("s") == 0) {
          alignment = LEFT;
          isFixedLength =  true;
          length = layoutStr.length();
      } 
      else if (layoutId.compareTo("v") == 0) {
          isFixedLength = false;
          alignment = LEFT;
      } else if (layoutId.compareTo("w") == 0) {
          isFixedLength = false;
          alignment = RIGHT;
      } else if (layoutId.compareTo("l") == 0) {
        isFixedLength = true;
        alignment = LEFT;
        length = layoutStr.length();
      }else if (layoutId.compareTo("r") == 0) {
          isFixedLength = true;
          alignment = RIGHT;
          length = layoutStr.length();
      }

			// Example: a wide "pp:rrrr" has length 4 and plength 8.
			if (isFixedLength == true ) {
				if (isWide == true) {
					plength = length * 2;
				} else {
					plength = length;
				}
			} else {
				plength = length;
			}
	}
}
