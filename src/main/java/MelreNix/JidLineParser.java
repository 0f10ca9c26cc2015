package MelreNix;

// Class to chop a line up into separate fields
//
public class JidLineParser {

 // Local variables
 private StringBuffer sep;
 /**
  * sep holds the separator characters. A leading blank means runs of blanks count as one
  * separator. Characters from index minsep on are hard separators, and one at the start of a field
  * gives an empty field.
  */
 private StringBuffer sbuf;
 private boolean sp;
 private int len;
 /**
  * Index of the last character consumed; -1 before the first read.
  */
 private int lc;
 private int minsep;
 private int maxsep;
 private String last_sep;
 private int latest_lc; // saves lc during field read in case of "replacement"

 // ------------------------------------------------------------------------------

 // Class constructors

 public JidLineParser(String str) {
  // default separation char to blank
  this(str," ");
 }

 // ------------------------------------------------------------------------------

 public JidLineParser(String str, String seps) {
  // A null or empty separator list falls back to a single blank.
  if (seps != null) sep = new StringBuffer(seps);
  // (take a copy of string, as string passed in may be local to a calling method and we
  //  need to ensure that separator string is still present until the end)
  if (seps == null || seps.length()<1) sep = new StringBuffer(" ");
  maxsep = sep.length()-1;
  minsep = 0;
  sp = false;
  if (sep.charAt(0)==' ') {
   minsep++;
   sp=true;
  }
  sbuf = new StringBuffer(str);
  len = sbuf.length();
  last_sep = null;
  // Start before index 0 so the first read begins at the first character.
  lc = -1;
  latest_lc = lc;
 }

 // ------------------------------------------------------------------------------

 public String nextField() {
  return next_field(0);
 }

 // -------------------------------------------------------------------------------

 public String nextField(JidInt idx1, JidInt idx2) {
  return next_field(0,idx1,idx2);
 }

 // -------------------------------------------------------------------------------

 public String nextStringField() {
  int l;
  String str = nextField();
  if (str == null || str.equals("")) return str;
  StringBuffer sb = new StringBuffer(100);
  String s = "";
  if (str.startsWith("'")) s = "'";
  if (str.startsWith("\"")) {
   s = "\"";
   l = str.length();
   // quoted string held entirely within this field
   if (l>1 && str.endsWith(s) && str.charAt(l-2) != '\\') return str.substring(1,l-1);
   if (l>1) for (int i=1; i<l; i++) sb.append(str.charAt(i));
   // now get subsequent strings until one ends in correct " character
   String prev_sep = latestSeparator(); // separator following the previous field
   while (true) {
    str = nextField();
    // Without a closing quote, everything gathered up to the line end is returned.
    if (str == null) break;
    if (prev_sep != null) sb.append(prev_sep);
    prev_sep = latestSeparator();
    if (str.endsWith(s)) {
     // final item. Check it didn't end with backslash ("escaped" ")
     l = str.length();
     if (l >1) {
      // A quote preceded by a backslash is escaped: the field is kept whole and reading goes on.
      if (str.charAt(l-2) == '\\') {
       sb.append(str.substring(0,l));
       continue;
      }
      sb.append(str.substring(0,l-1));
     }
     break;
    }
    sb.append(str);
   }
   return sb.toString();
  }
  // not a double-quoted string: return field unchanged
  return str;
 }
 // -------------------------------------------------------------------------------

 public String remainingString() {
  // Saved so replaceLastField can undo this read. Afterwards lc sits at the line end, so later
  // reads return null.
  latest_lc = lc;
  lc++;
  if (lc>len-1) return null;
  int p = lc;
  lc = len-1;
  return sbuf.substring(p,len);
 }
 // -------------------------------------------------------------------------------

 public String nextFixedWidthField(int w) {
  return next_field(w);
 }

 // -------------------------------------------------------------------------------

 public int nextInt(int blankval, int errval) {
  // End of line and an empty field both give blankval.
  String s = next_field(0);
  if (s == null) return blankval;
  if (s.equals("")) return blankval;
  return JidUtils.intval(s,errval);
 }

 // -------------------------------------------------------------------------------

 public int nextInt(JidError err) {
  // flag -1 means the line has ended; 1 means an empty field.
  err.clear();
  String s = next_field(0);
  if (s == null) {
   err.err=true;
   err.flag=-1;
   err.msg1 = "Blank field";
   err.msg2 = "End of line reached";
   return 0;
  }
  if (s.equals("")){
   err.err=true;
   err.flag=1;
   err.msg1 = "Blank/null field";
   return 0;
  }
  return JidUtils.intval(s,err);
 }

 // -------------------------------------------------------------------------------

 public int nextFixedWidthInt(int w, JidError err) {
  err.err = false;
  err.flag = 0;
  String s = next_field(w);
  if (s == null) {
   err.err=true;
   err.flag=-1;
   err.msg1 = "Blank field";
   err.msg2 = "End of line reached";
   return 0;
  }
  if (s.equals("")){
   err.err=true;
   err.flag=1;
   err.msg1 = "Blank/null field";
   return 0;
  }
  return JidUtils.intval(s,err);
 }

 // -------------------------------------------------------------------------------

 public double nextDouble(double d_blankval, double d_errval) {
  String s = next_field(0);
  if (s == null) return d_blankval;
  if (s.equals("")) return d_blankval;
  return JidUtils.dval(s,d_errval);
 }

 // -------------------------------------------------------------------------------

 public double nextDouble(JidError err) {
  err.clear();
  String s = next_field(0);
  if (s == null) {
   err.err=true;
   err.flag=-1;
   err.msg1 = "Blank field";
   err.msg2 = "End of line reached";
   return 0.0D;
  }
  if (s.equals("")){
   err.err=true;
   err.flag=1;
   err.msg1 = "Blank/null field";
   return 0.0D;
  }
  return JidUtils.dval(s,err);
 }

 // -------------------------------------------------------------------------------

 public double nextDouble(JidInt nd, JidError err) {
  // as nextDouble(err), but returns number of digits after the decimal point
  // as well as value of number
  nd.value=0;
  err.clear();
  String s = next_field(0);
  if (s == null) {
   err.err=true;
   err.flag=-1;
   err.msg1 = "Blank field";
   err.msg2 = "End of line reached";
   return 0.0D;
  }
  if (s.equals("")){
   err.err=true;
   err.flag=1;
   err.msg1 = "Blank/null field";
   return 0.0D;
  }
  double dbl = JidUtils.dval(s,err);
  // On a parse failure nd stays 0.
  if (err.err) return dbl;
  // Counts digits after the point, negated when an exponent follows: 3.14 gives 2, 1.250e3 gives
  // -3.
  boolean dec = false;
  char ch;
  int nc = s.length();
  for (int i=0; i<nc; i++) {
   ch = s.charAt(i);
   if (dec) {
    if (Character.isDigit(ch)) nd.value++;
    else {
     if (ch == 'e' || ch =='E') nd.value = -nd.value;
     break;
    }
   }
   else if (Character.isDigit(ch)) continue;
   else if (ch == '.') dec = true;
  }
  return dbl;
 }

 // -------------------------------------------------------------------------------

 public double nextFixedWidthDouble(int w, JidError err) {
  err.clear();
  String s = next_field(w);
  if (s == null) {
   err.err=true;
   err.flag=-1;
   err.msg1 = "Blank field";
   err.msg2 = "End of line reached";
   return 0.0D;
  }
  if (s.equals("")){
   err.err=true;
   err.flag=1;
   err.msg1 = "Blank/null field";
   return 0.0D;
  }
  return JidUtils.dval(s,err);
 }

 // -------------------------------------------------------------------------------

 public void setStart() {
  // reset the line pointer to the start of the line
  last_sep=null;
  lc=-1;
  latest_lc = lc;
 }

 // -------------------------------------------------------------------------------

 public int numberOfFields() {
  // lc, last_sep and latest_lc are restored afterwards, so latestSeparator and replaceLastField
  // still refer to the field read before this call.
  int lc_sav = lc;
  String last_sep_sav = last_sep;
  int latest_lc_sav = latest_lc;
  int n=0;
  lc=-1;
  while (true) {
   if (next_field(0) == null) {
    lc = lc_sav;
    last_sep = last_sep_sav;
    latest_lc = latest_lc_sav;
    return n;
   }
   n++;
  }
 }
 // -------------------------------------------------------------------------------

 public String latestSeparator() {
  return last_sep;
 }

 // -------------------------------------------------------------------------------

 public void replaceLastField() {
  // Only one step back: it returns to where the last read started, so that field is read again.
  lc = latest_lc;
 }

 // -------------------------------------------------------------------------------

 public String nextXMLField() {
  // Function to get next field surrounded by <> characters for
  // the XML field, or the text up to the next '<' character
  StringBuffer sb = new StringBuffer(50);
  char ch;
  // Returns a whole <...> tag including its brackets, or the text up to the next '<', with no
  // separators skipped. An unclosed tag returns the rest of the line.
  latest_lc = lc;
  lc++;
  if (lc < len) {
   ch = sbuf.charAt(lc);
   if (ch == '<') {
    sb.append(ch);
    lc++;
    while (lc < len) {
     ch = sbuf.charAt(lc);
     sb.append(ch);
     if (ch == '>') {
      return sb.toString();
     }
     lc++;
    }
    // if we are here, we reached line end without getting a '>' character.
   }
   else {
    sb.append(ch);
    lc++;
    while (lc < len) {
     ch = sbuf.charAt(lc);
     if (ch == '<') {
      // Leave the '<' unconsumed so the next call starts with the tag.
      lc--;
      return sb.toString();
     }
     sb.append(ch);
     lc++;
    }
    // if we are here, we reached line end without getting a '<' character.
   }
   return sb.toString();
  }
  return null;
 }
 // -------------------------------------------------------------------------------

 // PRIVATE METHOD
 private String next_field(int w) {
  JidInt idx1 = new JidInt(0);
  JidInt idx2 = new JidInt(0);
  return next_field(w, idx1,idx2);
 }
 // -------------------------------------------------------------------------------

 // PRIVATE METHOD
 private String next_field(int w, JidInt idx1, JidInt idx2) {
  boolean end;
  int p1,p2;

  // Both indices stay -1 when no field is found or the field is empty.
  idx1.value=-1;
  idx2.value=-1;
  last_sep=null;
  latest_lc = lc;

  // Fixed-width fields ignore separators and are cut short at line end. With w 3, "12345678" gives
  // 123, 456, 78, then null.
  if (w > 0) {
   // get fixed width field of w characters
   lc++;
   if (lc>len-1) 	return null;
   p1 = lc;
   p2 = lc + w;
   lc = p2-1;
   if (lc> len-1) lc=len-1;
   if (p2 > len) p2 = len;
   idx1.value = p1;
   idx2.value = p2-1;
   return sbuf.substring(p1,p2);
  }

  end = false;
  // passes in spaces if required (to get non-space character)
  while (true) {
   lc++;
   if (lc>len-1) 	return null;
   if (!sp) break;
   if (sbuf.charAt(lc)!=' ') break;
  }

  // check if blank return string is required.
  if (minsep <= maxsep) {
   for (int n = minsep; n<=maxsep; n++) {
    // Hard separator at field start. With separators " ," the line "a,,b" gives a, an empty field,
    // then b.
    if (sbuf.charAt(lc) == sep.charAt(n)) return "";
   }
  }

  // now match against separator characters
  p1 = lc;
  idx1.value = p1;
  while (true) {
   p2 = lc;
   lc++;
   if (lc>len-1) {
    end=true;
    break;
   }
   boolean at_sep = false;
   for (int n = 0; n<=maxsep; n++) {
    if (sbuf.charAt(lc) == sep.charAt(n)) {
     at_sep=true;
     break;
    }
   }
   if (at_sep) break;
  }
  if (!end) {
   // skip multiple whitespace, if any
   while (true) {
    // A non-blank separator ends the field here. With blank separators, blanks are passed over and
    // a following hard separator is absorbed too, so "a , b" gives a and b with " ," as the
    // separator.
    if (!sp || sbuf.charAt(lc) != ' ') {
     end = true;
     break;
    }
    lc++;
    if (lc>len-1) {
     end=true;
     break;
    }
    if (sbuf.charAt(lc) != ' ') break;
   }
  }
  if (!end) {
   // since not at end, check if at non-blank separator character
   if (minsep <= maxsep) {
    for (int n = minsep; n<=maxsep; n++) {
     if (sbuf.charAt(lc) == sep.charAt(n)) {
      end=true;
      break;
     }
    }
   }
  }
  // The run of blanks ended at an ordinary character; step back so it starts the next field.
  if (!end) lc--;
  if (lc>len-1) lc = len-1;
  idx2.value = p2;
  // The last field on the line has no separator after it.
  if (p2 >= len-1) last_sep=null;
  else last_sep = sbuf.substring(p2+1,lc+1);
  return sbuf.substring(p1,p2+1);
 }
 // --------------------------------------------------------------------------------

}
