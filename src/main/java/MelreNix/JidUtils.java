package MelreNix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

/**
 * JidUtils consists of a miscellaneous set of static utility methods.
 */
public class JidUtils {
/**
 * Return true if a string consists SOLELY of blank characters
 * (and includes zero-length strings).
 * @param str String
 * @return boolean
 */
public static boolean blankString (String str) {
    // Only the space character counts as blank. Tabs and other whitespace make the string
    // non-blank.
    if (str==null) return true;
    int len = str.length();
    if (len==0) return true;
    for (int i=0; i<len; i++) if (str.charAt(i)!=' ') return false;
    return true;
}
/**
 * Chop trailing blanks off a string, if they exist.
 * @param str String
 * @return String
 */
public static String chopBlanks (String str) {
    if (str==null) return null;
    int len = str.length();
    if (len==0) return str;
    // Only trailing spaces are removed. An all-space string gives "".
    for (int i=(len-1); i>=0; i--) if (str.charAt(i)!=' ') return str.substring(0,i+1);
    return str.substring(0,0);
}
/**
 * Set up a string containing %n blanks.
 * @param n int
 * @return String
 */
public static String setBlankString (int n) {
    if (n<=0) return "";
    StringBuffer sb = new StringBuffer(n);
    for (int i=0; i<n; i++) sb.append(' ');
    return sb.toString();
}
/**
 * Set up a string containing %n zeroes.
 * @param n int
 * @return String
 */
public static String setZeroesString (int n) {
    if (n<=0) return "";
    StringBuffer sb = new StringBuffer(n);
    for (int i=0; i<n; i++) sb.append('0');
    return sb.toString();
}
/**
 * Given a particular filename, get the "name" component from it (ie the
 * filename with any leading path and trailing extension taken off). Also,
 * if a non-null new file extension is supplied, add that on. The main use
 * for this is to construct secondary filenames that are similar to an
 * original name.
 * @param filename String
 * @param new_ext String
 * @return String
 */
public static String nameOfFile (String filename, String new_ext) {
    StringBuffer sb;
    String fnam;
    int i;
    char ch;

    sb = new StringBuffer(40);
    i = extensionDot(filename);
    if (i>=0) fnam = filename.substring(0,i);
    else fnam = filename;
    if (fnam.length()>0) {
        for (i=0; i<fnam.length(); i++) {
            ch = fnam.charAt(i);
            // A separator clears the buffer, so only the last path component survives.
            // "C:\data\img.tif" with "sum" gives "img.sum". filename must not be null.
            if (ch=='\\' || ch=='/') sb.setLength(0);
            else sb.append(ch);
        }
    }
    if (!blankString(new_ext)) {
        if (!new_ext.startsWith(".")) sb.append('.');
        sb.append(new_ext);
    }
    return sb.toString();
}
/**
 * Given a particular filename, get the extension. If no extension
 * can be found, return null.
 * @param filename String
 * @return String
 */
public static String fileExtension (String filename) {
    int i;

    i = extensionDot(filename);
    if (i>=0) {
        int l;
        l = filename.length();
        // A trailing dot counts as no extension: "img." returns null.
        if (i>=l-1) return null;
        else return filename.substring(i+1,l);
    }
    else return null;
}
/**
 * Given a particular filename, change the extension to something else.
 * If no extension was originally present, will add new extension anyway.
 * @param filename String
 * @param ext String
 * @return String
 */
public static String changeFileExtension (String filename, String ext) {
    int i = extensionDot(filename);
    if (i>=0) {
        // Both parts are trimmed. "a.b" with " c" gives "a.c".
        return filename.substring(0,i).trim()+"."+ext.trim();
    }
    else return filename.trim()+"."+ext.trim();
}
/*
 * Index of the dot that starts a filename's extension, or -1: a dot in a directory name is none.
 */
private static int extensionDot (String filename) {
    int i = filename.lastIndexOf(".");
    return (i>filename.lastIndexOf('/') && i>filename.lastIndexOf('\\')) ? i : -1;
}
/**
 * Given a particular filename, return a new filename with the
 * "/" or "\" characters replaced by the current separator character.
 * @param filnam java.lang.String
 * @return java.lang.String
 */
public static String currentSepFilename (String filnam) {
    int i;
    char ch, chsep;
    StringBuffer sb;
    
    sb = new StringBuffer(filnam);
    chsep = File.separatorChar;
    if (sb.length()>0) {
        for (i=0; i<sb.length(); i++) {
            ch = sb.charAt(i);
            if (ch=='/' || ch=='\\') sb.setCharAt(i, chsep);
        }
    }
    return sb.toString();
}
/**
 * Given a string which might be a filename template, construct a
 * filename using the order number supplied.
 * <p>
 * For example, if the template is "image#.sum", and the order number
 * supplied is 22, the returned filename would be "image22.sum".
 * <p>
 * If the template is "image####.sum", the order number 22 would give
 * "image0022.sum".
 * <p>
 * However, if the template does not contain any "#" characters, the
 * number is inserted before the last "." found in the file name, or at the end of the
 * string if no dot is found there. Thus if the supplied string is "image.sum", the
 * order number supplied is 22, the returned filename would be "image22.sum",
 * whereas if the supplied string were "image", the returned filename would
 * be "image22".
 * @param template String
 * @param num int
 * @return String
 */
public static String filenameFromTemplate (String template, int num) {
    String str, tmpstr;
    int nhash, hash_start, hash_end, dot_pos;
    boolean hash_found, dot_found;

    // A blank template gives just the number.
    if (blankString(template)) return Integer.toString(num);
    hash_start = 0; hash_end = 0; dot_pos = 0;
    hash_found = false; dot_found = false;
    str = template.trim();
    int len = str.length();
    // The scan runs from the end, so only the last run of '#' is used. A dot counts only if it
    // lies to the right of that run, and only the last such dot is kept.
    for (int l=len-1; l>=0; l--) {
        if (hash_found) {
            if (str.charAt(l)!='#') {
                // If the run reaches index 0, this line is never hit and hash_start stays at its
                // initial 0.
                hash_start = l + 1;
                break;
            }
        }
        else if (str.charAt(l)=='#') {
            hash_found = true;
            hash_end = l;
        }
        else if (str.charAt(l)=='.' && !dot_found) {
            dot_pos = l;
            dot_found = true;
        }
    }
    if (hash_found) { /* The template contained #'s, so substitute the appropriate number of digits */
        nhash = hash_end - hash_start + 1;
        // The number is not cut to the run's width. "img#.sum" with 123 gives "img123.sum", and
        // "a##b###.x" with 7 gives "a##b007.x".
        tmpstr = str.substring(0,hash_start) + intstrZpad(num,nhash);
        if (hash_end<len-1) tmpstr += str.substring(hash_end+1,len);
        return tmpstr;
    }
    else if (dot_found && extensionDot(str)>=0) { /* The template did not contain any #s, but there is a dot, so insert before it */
        return str.substring(0,dot_pos) + num + str.substring(dot_pos,len);
    }
    else return str + num;
}
/**
 * Get a standard date in the form like 16 December 2000.
 * Find it from the current system date/time value.
 * @return java.lang.String
 */
public static String standardDate () {
    GregorianCalendar cal;
    int d, m, y;
    String str;
    String[]  month = {"January", "February", "March", "April", "May", "June", "July", "August",
                       "September", "October", "November", "December"};

    cal = new GregorianCalendar();
    d = cal.get(java.util.Calendar.DAY_OF_MONTH);
    // Calendar months are zero-based, so MONTH indexes the array directly. The date follows the
    // default time zone.
    m = cal.get(java.util.Calendar.MONTH);
    y = cal.get(java.util.Calendar.YEAR);
    str = Integer.toString(d) + " " + month[m] + " " + y;
    return str;
}
/* Useful methods associated with producing dialog boxes. Sometimes
 *  you just want to pop up a frame or dialog box on top of a button.
 */
/**
 * Find the owning frame that any component belongs to.
 * If none found, return null.
 * @param component java.awt.Component
 * @return java.awt.Frame
 */
public static Frame owningFrame (Component component) {
    Frame fr;
    Component current;

    fr = null;
    current = component;
    // If component is itself a Frame, it is returned. The result is null when no Frame is found up
    // the parent chain.
    while (current!=null) {
        if (current instanceof Frame) {
            fr = (Frame)current;
            break;
        }
        current = current.getParent();
    }
    return fr;
}
/**
 * Set the location of a dialog box relative to a given component.
 * This is done by translating to the screen coordinates.
 * <code>x</code> and <code>y</code> are the offsets from the
 * component in pixels.
 * @param d java.awt.Dialog
 * @param c java.awt.Component
 * @param x int
 * @param y int
 */
public static void setDialogLocation (Dialog d, Component c, int x, int y) {
    Point p;
    int xd, yd;

    // getLocationOnScreen needs c to be showing on screen. Otherwise AWT throws
    // IllegalComponentStateException.
    p = c.getLocationOnScreen();
    xd = p.x + x;
    yd = p.y + y;
    d.setLocation(xd, yd);
}
/**
 * Returns a custom cursor of one of the two possible sizes of 16x16
 * or 32x32 that best suits the platform.
 * <p>
 * Two images are supplied, at 16x16 and 32x32 pixels. This method selects
 * the best of the two and returns an appropriate cursor.
 * <p>
 * The hotspot of the returned cursor depends on the <code>centre</code> argument:
 * <ul>
 * <li>if <code>true</code>, the hotspot will be the 8th column,
 * row of the image for 16x16 images, and the 16th column,row for 32x32
 * images;</li>
 * <li>if <code>false</code>, the hotspot will be 0,0 irrespective
 * of the image size.</li>
 * </ul>
 * <p>
 * The returned cursor can be associated with a graphics component using
 * JComponent.setCursor(cursor).
 *
 * @param img16 java.awt.Image
 * @param img32 java.awt.Image
 * @param tk java.awt.Toolkit
 * @param centre boolean
 * @param name java.lang.String
 * @return java.awt.Cursor
 */
public static Cursor customCursor (Image img16, Image img32,
                                   Toolkit tk, boolean centre, String name) {
    int a1, d1, a2, d2;
    Cursor curs;
    Dimension siz;
    /* Check which cursor size is closest to the size available to the toolkit */
    siz = tk.getBestCursorSize(32, 32);
    // Each candidate size is scored by how far the toolkit's best cursor area is from the
    // requested area.
    a1 = siz.width * siz.height;
    d1 = 1024 - a1;
    if (d1<0) d1 = -d1;
    siz = tk.getBestCursorSize(16, 16);
    a2 = siz.width * siz.height;
    d2 = 256 - a2;
    if (d2<0) d2 = -d2;
    // A 16x16 area is a quarter of a 32x32 area, so its difference is multiplied by 4 to compare
    // on the same scale. If the toolkit offers only 16x16, d1=768 and d2=0, so 16x16 wins. Ties go
    // to 32x32.
    d2 *= 4; /* Scale the area difference to match the 32x32 comparison */
    if (d2<d1) {
        /* Use the 16x16 cursor */
        siz = tk.getBestCursorSize(16, 16);
        // The hotspot is zero-based, so 7,7 is the 8th column and row.
        if (centre) curs = tk.createCustomCursor(img16, new Point(7,7), name);
        else curs = tk.createCustomCursor(img16, new Point(0,0), name);
    }
    else {
        /* Use the 32x32 cursor */
        siz = tk.getBestCursorSize(32, 32);
        if (centre) curs = tk.createCustomCursor(img32, new Point(15,15), name);
        else curs = tk.createCustomCursor(img32, new Point(0,0), name);
    }
    return curs;
}
/**
 * Return the mouse button number that was used to generate
 * an event. If none of the shift, control, meta or alt modifiers is set,
 * the button number is 1. Otherwise, if alt is set the number is 2,
 * if meta is set the number is 3, and otherwise 0 is returned.
 * @param ev java.awt.event.MouseEvent
 * @return int
 */
public static int mouseButtonNumber (MouseEvent ev) {
    // AWT reports the middle button with the Alt mask and the right button with the Meta mask.
    // Shift or Control without Alt or Meta returns 0.
    if (!ev.isShiftDown()&&!ev.isControlDown()&&!ev.isMetaDown()&&!ev.isAltDown())
        return 1;
    else if (ev.isAltDown()) return 2;
    else if (ev.isMetaDown()) return 3;
    else return 0;
}

/* Handling data I/O */
/**
 * Open a Java BufferedReader for a character file given as a filename,
 * which can include URLs and file protocols. Two exceptions can be raised;
 * <ul>
 * <li>MalformedURLException, if the URL is not properly formed;</li>
 * <li>IOException, if a problem occurs.</li>
 * </ul>
 */
public static BufferedReader openFileOrURL (String filnam)
      throws MalformedURLException, FileNotFoundException, IOException {
    BufferedReader bsr;

    // Only these three lowercase prefixes take the URL path. Anything else is opened as a local
    // file name. The caller owns the returned reader and must close it.
    if (filnam.startsWith("http:")||filnam.startsWith("file:")||filnam.startsWith("ftp:")) {
	URL url = new URL(filnam);
	URLConnection connect = url.openConnection();
	connect.connect();
	// Without a charset, InputStreamReader decodes with the platform default.
	bsr = new BufferedReader(new InputStreamReader(connect.getInputStream()));
    }
    else {
	FileReader filr = new FileReader(filnam);
	bsr = new BufferedReader(filr);
    }
    return bsr;
}
/**
 * Open a Java buffered DataInputStream for a file given as a filename,
 * which can include URLs and file protocols. Two exceptions can be raised;
 * <ul>
 * <li>MalformedURLException, if the URL is not properly formed;</li>
 * <li>IOException, if a problem occurs.</li>
 * </ul>
 */
public static DataInputStream openDataInputStream (String filnam)
      throws MalformedURLException, FileNotFoundException, IOException {
    DataInputStream din;

    if (filnam.startsWith("http:")||filnam.startsWith("file:")||filnam.startsWith("ftp:")) {
	   URL url = new URL(filnam);
	   URLConnection connect = url.openConnection();
	   connect.connect();
	   din = new DataInputStream(new BufferedInputStream(connect.getInputStream()));
    }
    else {
	   din = new DataInputStream(new BufferedInputStream(new FileInputStream(filnam)));
    }
    return din;
}
/**
 * Open a Java BufferedWriter for a character ("ASCII") output file given as a filename,
 * which can include URLs and file protocols. Two exceptions can be raised;
 * <ul>
 * <li>MalformedURLException, if the URL is not properly formed;</li>
 * <li>IOException, if a problem occurs.</li>
 * </ul>
 */
public static BufferedWriter openOutputFileOrURL (String filnam)
      throws MalformedURLException, IOException {
    BufferedWriter bwr;

    filnam = localFileName(filnam);
    if (filnam.startsWith("http:")||filnam.startsWith("ftp:")) {
       URL url = new URL(filnam);
       URLConnection connect = url.openConnection();
       connect.setDoOutput(true);
       connect.connect();
       bwr = new BufferedWriter(new OutputStreamWriter(connect.getOutputStream()));
    }
    else {
       FileWriter filw = new FileWriter(filnam);
       bwr = new BufferedWriter(filw);
    }
    return bwr;
}
/**
 * Open a Java buffered DataOutputStream for a file given as a filename,
 * which can include URLs and file protocols. Two exceptions can be raised;
 * <ul>
 * <li>MalformedURLException, if the URL is not properly formed;</li>
 * <li>IOException, if a problem occurs.</li>
 * </ul>
 */
public static DataOutputStream openDataOutputStream (String filnam)
      throws MalformedURLException, IOException {
    DataOutputStream dout;

    filnam = localFileName(filnam);
    if (filnam.startsWith("http:")||filnam.startsWith("ftp:")) {
	   URL url = new URL(filnam);
	   URLConnection connect = url.openConnection();
	   connect.setDoOutput(true);
	   connect.connect();
	   dout = new DataOutputStream(new BufferedOutputStream(connect.getOutputStream()));
    }
    else {
	   dout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filnam)));
    }
    return dout;
}
/*
 * Java's file: connection gives no output stream, so a file: name is written to the local file
 * that its URL names, decoded as that connection decodes it for reading. Other names are returned
 * as they are.
 */
private static String localFileName (String filnam) throws MalformedURLException {
    if (!filnam.startsWith("file:")) return filnam;
    return URLDecoder.decode(new URL(filnam).getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
}
/**
 * Read from a given buffered input stream into a pre-sized array of bytes.
 * Returned value is the number of bytes finally read.
 * <p>
 * The standard Java <code>in.read(buf)</code> call doesn't necessarily read all
 * the bytes requested, but returns however many it managed to get in one shot.
 * <p>
 * This method loops until all the requested bytes are read, or until the number
 * of tries exceeds the number of bytes requested. An IOException is thrown if
 * the end of the stream is reached first.
 */
public static int readBytes (BufferedInputStream bis, byte[] buf, int nbytes) throws IOException {
    int icount, ioff, nb, i;
    icount = 0;
    ioff = 0;
    nb = nbytes;
    // The loop runs at most nbytes+1 reads, so a stream that keeps returning 0 cannot loop
    // forever. The return value is the number of bytes actually read, and buf must hold nbytes. If
    // nbytes is 0 or less, nothing is read and the result is 0.
    while (nb>0) {
        i = bis.read(buf, ioff, nb);
        if (i<0) {
            throw new IOException("Premature end of file");
        }
        ioff += i;
        nb -= i;
        icount++;
        if (icount>nbytes) {
            break;
        }
    }
    return nbytes - nb;
}

/* Various useful methods dealing with pixel values and such */
/**
 * Return the nearest integer to a floating-point value.
 * @param x float
 * @return int
 */
public static int nint (float x) {
    // The cast truncates toward zero, so the half is added away from zero. 2.5 gives 3 and -2.5
    // gives -3.
    if (x>=0.)  return (int)(x + 0.5f);
    else return (int)(x - 0.5f);
}
/**
 * Return the nearest integer to a double-precision floating-point value.
 * @param x double
 * @return int
 */
public static int nint (double x) {
    if (x>=0.)  return (int)(x + 0.5);
    else return (int)(x - 0.5);
}
/**
 * Return the number of digits in an integer. 1 is returned if
 * 0 was supplied.
 * @param i int
 * @return int
 */
public static int ndigit (int i) {
    int k, n;

    k = i;
    n = 0;
    // The do-while counts at least one digit, so 0 gives 1. The sign is not counted: -456 gives 3.
    do {
        k /= 10;
        n++;
    } while (k!=0);
    return n;
}
/**
 * Return the number of digits in a long integer. 1 is returned if
 * 0 was supplied.
 * @param i long
 * @return int
 */
public static int ndigit (long i) {
    long k;
    int n;

    k = i;
    n = 0;
    do {
        k /= 10;
        n++;
    } while (k!=0);
    return n;
}
/**
 * Return the i'th digit (origin 1) from a positive integer.
 * <p>
 * The starting digit is the most significant, i.e. for 456 the
 * second digit is 5.
 * <p>
 * If a digit beyond the number of digits is requested, e.g. digit 3 of
 * the number 23, -1 is returned indicating an error.
 *
 * @param n int
 * @param i int
 * @return int
 */
public static int ithDigit (int n, int i) {
    int nd, ii, nn, j;

    nd = ndigit(n);
    if (i>nd) return -1;
    nn = n;
    ii = 0;
    // Digits are peeled from the least significant end until position i is reached. For n=456 and
    // i=2 the loop yields 6 and then 5, and returns 5.
    for (j=nd; j>=i; j--) {
        ii = nn - 10*(nn/10);
        nn /= 10;
    }
    return ii;
}
/**
 * Given a String, convert it to an int; if it cannot be converted (ie
 * cannot be converted to an int), return the errval supplied instead. Blanks
 * are ignored at each end; at least one digit must be present.
 * @param errval is the value to return if the conversion cannot be done.
 * @param str java.lang.String
 * @return int
 */
public static int intval (String str, int errval) {
    int i;
    JidError ef;

    ef = new JidError();
    i = intval(str, ef);
    if (ef.err) return errval;
    else return i;
}
/**
 * Given a String, convert it to an int. Blanks are ignored at each end; at least one
 * digit must be present. If the conversion cannot be done, 'err' is returned
 * flagged as follows:
 * <ul>
 * <li> <code>err.flag=0</code>   no error
 * <li> <code>err.flag=1</code>   no digits present
 * <li> <code>err.flag=2</code>   invalid character
 * <li> <code>err.flag=3</code>   other parsing error
 * </ul>
 * <p>
 * provided an error message in <code>err.msg1</code>. The '+' and '-' signs are
 * acceptable.
 * @param err JidError
 * @param str String
 * @return int
 */
public static int intval (String str, JidError err) {
    String str2;
    final String ok_chars = "+-0123456789";   /*  Accepted characters  */
    int i;

    err.clear();
    if (str==null) {
        err.err = true;
        err.flag = 1;
        err.msg1 = "Null integer field";
        return 0;
    }
    str2 = str.trim();
    if (str2.length()<1) {
        err.err = true;
        err.flag = 1;
        err.msg1 = "No digits in integer field";
        err.msg2 = str2;
        return 0;
    }
    for (i=0; i<str2.length(); i++) {
        if (ok_chars.indexOf(str2.charAt(i))<0) {
            err.err = true;
            err.flag = 2;
            err.msg1 = "Invalid character in integer field";
            err.msg2 = str2;
            return 0;
        }
    }
    // "+5" becomes "5". A lone "+" becomes empty and is reported as having no digits.
    if (str2.startsWith("+")) {   /*  Strip a leading '+'  */
        str2 = str2.substring(1,str2.length());
    }
    if (str2.length()<1) {
        err.err = true;
        err.flag = 1;
        err.msg1 = "No digits in integer field";
        err.msg2 = str2;
        return 0;
    }
    // Text that passes the character filter can still fail here, for example "1-2" or a value
    // beyond the int range. Those cases get flag 3.
    try {
        i = Integer.parseInt(str2);
    }
    catch (NumberFormatException e) {
        err.err = true;
        err.flag = 3;
        err.msg1 = "Java parsing error in integer field";
        err.msg2 = str2;
        return 0;
    }
    return i;
}
/**
 * Given a String, convert it to a double; if it cannot be converted,
 * return the value supplied instead.
 * @param str String
 * @param errval double
 * @return double
 */
public static double dval (String str, double errval) {
    double d;
    JidError ef;

    ef = new JidError();
    d = dval(str, ef);
    if (ef.err) return errval;
    else return d;
}
/**
 * Given a String, convert it to a double. If the conversion cannot be done,
 * 'err' is returned flagged as follows:
 * <ul>
 * <li> 'err.flag'=0   no error
 * <li> 'err.flag'=1   no digits present
 * <li> 'err.flag'=2   invalid character
 * <li> 'err.flag'=3   other parsing error
 * </ul>
 * <p>
 * provided an error message in 'err.msg1' as required. The '+' and '-' signs are
 * acceptable. Also accepted are 'e' and 'E' for the exponent with the Java syntax.
 * @param err JidError
 * @param str String
 * @return double
 */
public static double dval (String str, JidError err) {
    final String ok_chars = "+-.0123456789eE";   /*  Accepted characters  */
    String str2;
    double d;

    err.clear();
    // str must not be null, because trim is called on it directly.
    str2 = str.trim();
    if (str2.length()<1) {
        err.err = true;
        err.flag = 1;
        err.msg1 = "No digits in double field";
        err.msg2 = str2;
        return 0.;
    }
    // The filter also rejects text such as "NaN", "Infinity" or a trailing 'd', all of which
    // Double.parseDouble would accept.
    for (int i=0; i<str2.length(); i++) {
        if (ok_chars.indexOf(str2.charAt(i))<0) {
            err.err = true;
            err.flag = 2;
            err.msg1 = "Invalid character in double field";
            err.msg2 = str2;
            return 0.;
        }
    }
    if (str2.startsWith("+")) {   /*  Strip a leading '+'  */
        str2 = str2.substring(1,str2.length());
    }
    if (str2.length()<1) {
        err.err = true;
        err.flag = 1;
        err.msg1 = "No digits in double field";
        err.msg2 = str2;
        return 0.;
    }
    try {
        d = Double.parseDouble(str2);
    }
    catch (NumberFormatException e) {
        err.err = true;
        err.flag = 3;
        err.msg1 = "Java parsing error in double field";
        err.msg2 = str2;
        return 0.;
    }
    return d;
}
/**
 * Given an int, convert to a String giving the string representation of
 * the number. The result is left-justified.
 * @param i int
 * @return java.lang.String
 */
public static String intstr (int i) {
    return Integer.toString(i);
}
/**
 * Given an int, convert to a String giving the string representation of
 * the number. The field consists of totally nw characters, right-justified
 * in the String.
 * @param i int
 * @param nw int
 * @return java.lang.String
 */
public static String intstr (int i, int nw) {
    String str;
    int l;

    str = Integer.toString(i);
    // A number wider than nw is returned whole, not cut down.
    if ((l=str.length())>=nw) return str;
    str = setBlankString(nw-l) + str;
    return str;
}
/**
 * Given an int, convert to a String giving the string representation of
 * the number. The field consists of totally nw characters, right-justified
 * in the String and padded with zeroes.
 * @param i int
 * @param nw int
 * @return java.lang.String
 */
public static String intstrZpad (int i, int nw) {
    String str;
    int l;

    str = Integer.toString(i);
    if ((l=str.length())>=nw) return str;
    // The zeroes go after a minus sign: -5 in 4 gives "-005".
    if (i<0) str = "-" + setZeroesString(nw-l) + str.substring(1);
    else str = setZeroesString(nw-l) + str;
    return str;
}
/**
 * Given a floating point number, convert to a string representation
 * of the number, with nd digits after the decimal point, with a period.
 * CAUTION: in contrast to some of the float or double to string
 * conversion methods in Java, the result is left-justified.
 * <p>
 * Returns the number with an exponent following "e", if nd is negative,
 * e.g. 2.43e4 for a <code>nd</code> value of -2. In this case the absolute value of <code>nd</code>
 * is the number of digits after the decimal point.
 * @param x float
 * @param nd int
 * @return java.lang.String
 */
public static String fstr (float x, int nd) {
    return fstr((double)x, nd);
}
/**
 * Given a floating point number, convert to a string representation
 * of the number, with nd digits after the decimal point, with a period.
 * The field consists of totally nw characters, right-justified
 * in the String. Returns the string as an exponent if nd is negative e.g. 2.43e4 for
 * nd value of -2.
 * @param x float
 * @param nd int
 * @param nw int
 * @return java.lang.String
 */
public static String fstr (float x, int nd, int nw) {
    String str;
    int l;

    str = fstr(x, nd);
    if ((l=str.length())>=nw) return str;
    str = setBlankString(nw-l) + str;
    return str;
}
/**
 * Given a floating point number, convert to a string representation
 * of the number, with nd digits after the decimal point, with a period.
 * Returns the string as an exponent if nd is negative e.g. 2.43e4 for
 * nd value of -2. At most 18 digits after the decimal point are produced,
 * and values larger in magnitude than 1e18 use the default Java conversion.
 * @param x double
 * @param nd int
 * @return java.lang.String
 */
public static String fstr (double x, int nd) {
    String str;
    boolean neg = false, exptyp = false;
    int n, i, exp=0;
    StringBuffer sb;

    // Beyond 1e18 the integer part would not fit safely in a long, so the default double text is
    // used instead.
    if (Math.abs(x)>1.e18) {
        str = " " + x;
        return str.trim();
    }
    if (nd<0) {
        exptyp = true;
        nd = -nd;
    }
    if (x<0.) {
        neg = true;
        x = -x;
    }
    // With at most 18 decimals, fac is at most 1e18, and fr*fac stays below 1e18, so it fits in a
    // long.
    if (nd>18) nd = 18;
    // Exponential form scales x to one digit before the point. For example 24300 becomes 2.43
    // with exp=4, which gives "2.43e4" for nd=-2.
    if (exptyp) {	 /*  Exponential, scaled so 1<=x<10  */
        if (x>=1.) {
            while (x>=10.) {
                x *= 0.1;
                exp++;
            }
        }
        else if (x>0.) {
            while (x<1.) {
                x *= 10.;
                exp--;
            }
        }
    }
    long start = (long)x;
    double fr = x - start;
    if (exptyp||nd>0) {  /*   fraction   */
        double fac = 1.;
        for (i=0; i<nd; i++) fac *= 10.;
        fr *= fac;
        // The fraction is rounded to nd digits. For 2.456 and nd=2, fr=45.6 becomes 46, giving
        // "2.46".
        long lfr = (long)(fr+0.5);
        // A fraction that rounds up to a whole unit carries into the whole part: 9.999 with nd=2
        // gives "10.00", and in exponent form 9.999 gives "1.00e1".
        if (lfr>=(long)fac) {
            lfr -= (long)fac;
            start++;
            if (exptyp && start>=10) {
                start = 1;
                exp++;
            }
        }
        sb = new StringBuffer();
        if (neg) sb.append("-");
        sb.append(String.valueOf(start));
        sb.append('.');
        n = ndigit(lfr);
        // Zeros are inserted to restore the fraction's leading zeros. For 3.05 and nd=2, lfr=5 is
        // written as "05".
        if (n<nd) {
            for (i=n; i<nd; i++) sb.append('0');
        }
        sb.append(String.valueOf(lfr));
        if (exptyp) {
            sb.append("e");
            sb.append(String.valueOf(exp));
        }
        return sb.toString();
    }
    else {
        // With nd=0 and no exponent, the number is rounded. 2.7 gives "3".
        start = (long)(x + 0.5);
        if (neg) start = -start;
        return String.valueOf(start);
    }
}
/**
 * Given a floating point double, change to a string representation
 * of the number, with nd digits after the decimal point, with a period.
 * The field consists of totally nw characters, right-justified
 * in the String and padded with blanks. Returns the string as an exponent
 * if nd is negative e.g. 2.43e4 for nd value of -2.
 * @param x double
 * @param nd int
 * @param nw int
 * @return java.lang.String
 */
public static String fstr (double x, int nd, int nw) {
    String str;
    int l;
    
    str = fstr(x, nd);
    if ((l=str.length())>=nw) return str;
    str = setBlankString(nw-l) + str;
    return str;
}

/**
 * Convert a measurement in inches to millimetres.
 * @param inches double
 * @return double
 */
public static double inchesToMM (double inches) {
    return 25.4 * inches;
}
/**
 * Convert a measurement in inches to millimetres.
 * @param inches float
 * @return float
 */
public static float inchesToMM (float inches) {
    return 25.4f * inches;
}
/**
 * Convert a measurement in mm to inches.
 * @param mm double
 * @return double
 */
public static double mmToInches (double mm) {
    // This is 1/25.4 inches per millimetre.
    return 0.03937007874 * mm;
}
/**
 * Convert a measurement in mm to inches.
 * @param mm float
 * @return float
 */
public static float mmToInches (float mm) {
    return 0.03937008f * mm;
}
/**
 * Return the conversion factor for mm to font points.
 * Reminder: font points are <code>= 1/72</code>nd of an inch, and a point is
 * <code>=0.352777777</code> mm.
 * @return double
 */
public static double mmToPoints () {
    // This is 72/25.4 points per millimetre.
    return 2.834645669;
}
/**
 * Convert a measurement in mm to the rounded integer value of
 * font points.
 * @param mm double
 * @return int
 */
public static int mmToPoints (double mm) {
    return nint(2.834645669*mm);
}
/**
 * Convert a font points value to the equivalent value in mm.
 * @param points int
 * @return double
 */
public static double pointsToMM (int points) {
    return points*0.352777777;
}
/**
 * Given a font and a component, the maximum width in pixels
 * of any common printable ASCII character is returned.
 * @param font java.awt.Font
 * @param c java.awt.Component
 * @return int
 */
public static int maxAsciiCharWidth (Font font, Component c) {
    int i, w, ww;
    FontMetrics fm;
    String cset;

    /*  We need a character set that defines what we will compute over  */
    cset =
        " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
    w = 0;
    fm = c.getFontMetrics(font);
    for (i=0; i<cset.length(); i++) {
        ww = fm.charWidth(cset.charAt(i));
        if (ww>w) w = ww;
    }
    return w;
}
/**
 * Calculate the pixel width in pixels of the largest digit 0(1)9. This is found
 * from metrics associated with a given font and a component. This method can be
 * used for calculating widths of text fields etc to hold long numbers.
 * @param font java.awt.Font
 * @param c java.awt.Component
 * @return int
 */
public static int maxDigitCharWidth (Font font, Component c) {
    int i, w, ww;
    FontMetrics fm;
    String cset;

    cset = "0123456789";
    w = 0;
    fm = c.getFontMetrics(font);
    for (i=0; i<cset.length(); i++) {
        ww = fm.charWidth(cset.charAt(i));
        if (ww>w) w = ww;
    }
    return w;
}
/**
 * Given an integer number of character columns, <code>cols</code>, 
 * returns the equivalent number of columns of average width that
 * would fit using the supplied string <code>typical</code>, the string by
 * which the number of columns was specified in the first place.
 *
 * @param cols the number of columns in cells with the average characters in <code>typical</code>
 * @param typical the string by which the columns of cells were specified
 * @param font the font that will be used in the fields with those columns
 * @param c is the component that will be used to display the text
 * @return the equivalent number columns in units of the letter 'm'
 */
public static int equivalentColumns (int cols, String typical, Font font, Component c) {
    int nc, wm, w;
    FontMetrics fm;

    // A null or empty typical leaves cols unchanged.
    if (typical==null) return cols;
    if (typical.length()<1) return cols;
    nc = typical.length();
    fm = c.getFontMetrics(font);
    w = fm.stringWidth(typical);
    wm = fm.stringWidth("m")*nc;
    // This is ceiling division. For cols=10, typical "0000" 24 pixels wide and 'm' 10 pixels wide,
    // wm=40 and the result is (240+39)/40 = 6.
    return (cols*w + wm - 1)/wm; // round up
}
/**
 * Convert an array of 4*n bytes to an array of n integers, each integer
 * being stored as a four byte chunk.
 * The method does not check the array sizes for consistency!
 * <p>
 * The method assumes the integers in the byte array are written with
 * most-significant byte first.
 */
public static void byteToIntArray (int n, byte[] b, int[] iar) {
    int ival, j, k;
    int[] mask = { 0xFF000000, 0x00FF0000, 0x0000FF00, 0x000000FF };

    k = 0;
    // b must hold at least 4*n bytes and iar at least n ints. For example, bytes
    // 0x12,0x34,0x56,0x78 give 0x12345678.
    for (int i=0; i<n; i++) {
        iar[i] = 0;
        for (j=0; j<4; j++) {
            ival = b[k];
            // Java bytes are signed, so adding 256 maps -1..-128 to 255..128 before shifting.
            if (ival<0) ival += 256;
            ival <<= 8*(3-j);
            iar[i] |= ival&mask[j];
            k++;
        }
    }
}
/**
 * Swap 2 bytes in an array of short integers, at the i'th point, as used in
 * image and whatnot processing.
 *
 * @param iar short[]
 * @param i int
 */
public static void swapI2 (short[] iar, int i) {
    short ii, jj;
    ii = iar[i];
    jj = (short)((ii&0x00ff)<<8);
    iar[i] = (short)(((ii>>8)&0x00ff)|jj);
}
/**
 * Swap 4 bytes in an array of integers, at the i'th point, as used in
 * image and whatnot processing.
 *
 * @param iar int[]
 * @param i int
 */
public static void swapI4 (int[] iar, int i) {
    int i1, i2, i3, ii;

    ii = iar[i];
    // The arithmetic right shift copies the sign bit, so the mask is needed to keep only the moved
    // byte. 0x11223344 becomes 0x44332211.
    i1 = (ii>>24)&0x000000FF;
    i2 = (ii>>8)&0x0000FF00;
    i3 = (ii<<8)&0x00FF0000;
    iar[i] = (ii<<24)&0xFF000000 | i3 | i2 | i1;
}
/* Methods for colour manipulation */
/**
 * Convert HSV to RGB colours. Hues must be in the 0-360.0 range, and
 * saturation and value must be in the 0-1.0 range. The RGB values
 * are all in the 0-1.0 range.
 *
 * @param hsv float[]
 * @param rgb float[]
 */
public static void HSVtoRGB (float[] hsv, float[] rgb) {

    float h, s, v, r = 0, g = 0, b = 0, hh, iv, fr, p1, p2, p3;
    int i;

    h = hsv[0];
    s = hsv[1];
    v = hsv[2];
    // Wrapping 360 to 0 keeps i within 0..5. Any hue outside 0..360 falls outside the switch and
    // leaves r, g and b at 0.
    if (h==360.f) h = 0.f;
    hh = h / 60.f;
    iv = (float)java.lang.Math.floor(hh);
    // For h=90, s=1 and v=1: hh=1.5, i=1 and fr=0.5, so p2=0.5 and the result is r=0.5, g=1, b=0.
    fr = hh - iv;
    p1 = v*(1.f-s);
    p2 = v*(1.f-s*fr);
    p3 = v*(1.f-s*(1.f-fr));
    i = (int)iv;
    switch (i) {
        case 0: r = v; g = p3; b = p1; break;
        case 1: r = p2; g = v; b = p1; break;
        case 2: r = p1; g = v; b = p3; break;
        case 3: r = p1; g = p2; b = v; break;
        case 4: r = p3; g = p1; b = v; break;
        case 5: r = v; g = p1; b = p2; break;
    }
    rgb[0] = r;
    rgb[1] = g;
    rgb[2] = b;
}
/**
 * Make a 24-bit RGB pixel by packing three numbers between 0
 * and 1, inclusive, scaled to 0-255, into a single integer number as RGB data.
 * @param r float
 * @param g float
 * @param b float
 * @return int
 */
public static int packRGB (float r, float g, float b) {
    int i, ii;

    // Each channel is rounded and clamped to 0..255 before packing, so out-of-range inputs cannot
    // spill into another byte. For r=1, g=0.5, b=0 the result is 0xFF8000.
    i = nint(255.f*r);
    if (i<0) i = 0;
    if (i>255) i = 255;
    ii = i; ii <<= 8;
    i = nint(255.f*g);
    if (i<0) i = 0;
    if (i>255) i = 255;
    ii |= i; ii <<= 8;
    i = nint(255.f*b);
    if (i<0) i = 0;
    if (i>255) i = 255;
    ii |= i;
    return ii;
}
/**
 * Make a 24-bit RGB pixel by packing three numbers between 0
 * and 255, inclusive, into a single integer number as RGB data.
 */
public static int packRGB (int r, int g, int b) {
    int i, ii;

    // Clamping keeps each channel in its own 8 bits, so the result always fits in
    // 0x000000..0xFFFFFF.
    i = r;
    if (i<0) i = 0;
    if (i>255) i = 255;
    ii = i; ii <<= 8;
    i = g;
    if (i<0) i = 0;
    if (i>255) i = 255;
    ii |= i; ii <<= 8;
    i = b;
    if (i<0) i = 0;
    if (i>255) i = 255;
    ii |= i;
    return ii;
}
/**
 * Set up a range of <code>nv</code> colours, starting with
 * red at the beginning (index 0) and finishing with blue for
 * index <code>nv-1</code>.
 * <p>
 * This linear ordering could be used as a colour scale.
 *
 * @param nv int
 * @return java.awt.Color[]
 */
public static Color[] redToBlueColourScale (int nv){

    float hh;
    Color[] colr;
    float[] hsv = new float[3];
    float[] rgb = new float[3];

    colr = new Color[nv];
    // The step makes the last index land on hue 240, which is blue. For nv=5 the hues are 0, 60,
    // 120, 180 and 240: red, yellow, green, cyan and blue.
    hh = 240.f/(float)(nv-1);  //  red - blue
    hsv[0] = 0.f;
    hsv[1] = 1.f;
    hsv[2] = 1.f;
    for (int i=0; i<nv; i++) {
        HSVtoRGB(hsv, rgb);
        colr[i] = new Color(rgb[0],rgb[1],rgb[2]);
        hsv[0] += hh;
    }
    return colr;
}
/**
 * Return the colour 39,195,255.
 * Useful as a colour that can be clearly seen on a dark background, and on a lighter
 * one also.
 */
public static Color freezeBlue () {
    Color col;

    col = new Color(39,195,255);
    return col;
}
/**
 * Return a <code>Jid3x3</code> object that represents a rotation through an angle
 * <code>angle</code> (in radians) about the axis <code>ax</code>.
 * The axis is not normalised here.
 *
 * @param angle double
 * @param ax JidVec
 */
public static Jid3x3 rotationMatrix (double angle, JidVec ax) {
    Jid3x3 trot;
    double[] axis;

    axis = new double[3];
    ax.getVectorArray(axis);
    // The axis is passed on as it is. An axis that is not unit length gives a matrix that is not a
    // pure rotation.
    trot = rotationMatrix(angle, axis);
    return trot;
}
/**
 * Return a rotation matrix given an angle in radians and an axis given as a
 * three-element array, which should be normalised. <code>M[i][j]</code> is the
 * element in row i and column j:
 * <pre>
 * [ v1*v1*d+c        v1*v2*d-v3*s     v1*v3*d+v2*s ]
 * [ v2*v1*d+v3*s     v2*v2*d+c        v2*v3*d-v1*s ]
 * [ v3*v1*d-v2*s     v3*v2*d+v1*s     v3*v3*d+c    ]
 * </pre>
 * where v1,v2,v3 are the components of the axis, <code>c</code> and <code>s</code>
 * are the cosine and sine of the angle, and <code>d = 1-c</code>.
 *
 * @param angle double
 * @param axis double[]
 */
public static Jid3x3 rotationMatrix (double angle, double[] axis) {
    double snr, csr, vcr;
    double[][] mats = new double[3][3];

    csr = java.lang.Math.cos(angle);
    vcr = 1. - csr;
    snr = java.lang.Math.sin(angle);

    // With an axis of (0,0,1), this reduces to the usual plane rotation, with -sin in row 0,
    // column 1. A positive angle turns counter-clockwise when viewed looking down the axis toward
    // the origin.
    mats[0][0] = vcr*axis[0]*axis[0] + csr;
    mats[1][0] = vcr*axis[1]*axis[0] + snr*axis[2];
    mats[2][0] = vcr*axis[2]*axis[0] - snr*axis[1];

    mats[0][1] = vcr*axis[0]*axis[1] - snr*axis[2];
    mats[1][1] = vcr*axis[1]*axis[1] + csr;
    mats[2][1] = vcr*axis[2]*axis[1] + snr*axis[0];

    mats[0][2] = vcr*axis[0]*axis[2] + snr*axis[1];
    mats[1][2] = vcr*axis[1]*axis[2] - snr*axis[0];
    mats[2][2] = vcr*axis[2]*axis[2] + csr;
    return new Jid3x3(mats);
}
/**
 * Multiplies two 3x3 matrices as supplied by the Jid3x3 object.
 *
 * @param mat1 Jid3x3
 * @param mat2 Jid3x3
 * @return Jid3x3
 */
public static Jid3x3 multiplyMatrices (Jid3x3 mat1, Jid3x3 mat2) {
    double[][] m1, m2;

    m1 = new double[3][3];
    m2 = new double[3][3];
    mat1.getMatrixArray(m1);
    mat2.getMatrixArray(m2);
    return multiplyMatrices(m1, m2);
}
/**
 * Multiplies two 3x3 matrices.
 *
 * @param mat1 double[][]
 * @param mat2 double[][]
 * @return Jid3x3
 */
public static Jid3x3 multiplyMatrices (double[][] mat1, double[][] mat2) {
    double[][] mat;
    int i, j, k;

    mat = new double[3][3];

    for (i=0; i<3; i++) {
        for (j=0; j<3; j++) {
            mat[i][j] = 0.;
            // The result is mat1 times mat2, in that order. Both arrays must be at least 3x3.
            for (k=0; k<3; k++) mat[i][j] += mat1[i][k] * mat2[k][j];
        }
    }
    return new Jid3x3(mat);
}
/**
 * Multiply a 3x3 matrix by a vector, returning a vector.
 * The conventional mathematical matrix multiplication form <b>Av</b> is used.
 *
 * @param mat Jid3x3
 * @param vec JidVec
 * @return JidVec
 */
public static JidVec multMatrixVector (Jid3x3 mat, JidVec vec) {
    double[][] m;
    double[] v;

    m = new double[3][3];
    v = new double[3];
    mat.getMatrixArray(m);
    vec.getVectorArray(v);
    return multMatrixVector(m, v);
}
/**
 * Multiply a 3x3 matrix by a vector, returning a vector.
 * The conventional mathematical matrix multiplication form
 * <b>Av</b> is used.
 * The vector is given as a 3-element array and returned as a JidVec.
 *
 * @param mat double[][]
 * @param vec double[]
 * @return JidVec
 */
public static JidVec multMatrixVector (double[][] mat, double[] vec) {
    double s;
    double[] v;
    int i, j;

    v = new double[3];
    for (i=0; i<3; i++) {
        s = 0.;
        for (j=0; j<3; j++) s += mat[i][j] * vec[j];
        v[i] = s;
    }
    return new JidVec(v);
}
/**
 * Multiplies a Jid3x3 matrix by a scalar.
 *
 * @param mat Jid3x3
 * @param sc double
 * @return Jid3x3
 */
public static Jid3x3 scaleMatrix (Jid3x3 mat, double sc) {
    double[][] m;

    m = new double[3][3];
    mat.getMatrixArray(m);
    return scaleMatrix(m, sc);
}
/**
 * Multiplies a matrix (array) by a scalar. The result is a Jid3x3 object.
 *
 * @param mat double[][]
 * @param sc double
 * @return Jid3x3
 */
public static Jid3x3 scaleMatrix (double[][] mat, double sc) {
    double[][] m;
    int i, j;

    m = new double[3][3];
    for (i=0; i<3; i++) {
        for (j=0; j<3; j++) m[i][j] = mat[i][j]*sc;
    }
    return new Jid3x3(m);
}
/**
 * Scales a vector by a scalar.
 *
 * @param  vec JidVec
 * @param  sc double
 * @return JidVec
 *
 * @see JidVec
 */
public static JidVec scaleVector (JidVec vec, double sc) {
    double[] v;

    v = new double[3];
    vec.getVectorArray(v);
    return scaleVector(v, sc);
}
/**
 * Scales a vector by a scalar.
 *
 * @param  vec double[]
 * @param  sc double
 * @return JidVec
 *
 * @see JidVec
 */
public static JidVec scaleVector (double[] vec, double sc) {
    int i;
    double[] v;

    v = new double[3];
    for (i=0; i<3; i++) v[i] = vec[i]*sc;
    return new JidVec(v);
}
/**
 * Adds two vectors.
 *
 * @param  vec1 JidVec
 * @param  vec2 JidVec
 * @return JidVec
 *
 * @see JidVec
 */
public static JidVec addVector (JidVec vec1, JidVec vec2) {
    double[] v1, v2;

    v1 = new double[3];
    v2 = new double[3];
    vec1.getVectorArray(v1);
    vec2.getVectorArray(v2);
    return addVector(v1, v2);
}
/**
 * Adds two vectors.
 *
 * @param  vec1 double[]
 * @param  vec2 double[]
 * @return JidVec
 *
 * @see JidVec
 */
public static JidVec addVector (double[] vec1, double[] vec2) {
    int i;
    double[] v;

    v = new double[3];
    for (i=0; i<3; i++) v[i] = vec1[i] + vec2[i];
    return new JidVec(v);
}
/**
 * Subtracts two vectors.
 *
 * @param  vec1 JidVec
 * @param  vec2 JidVec
 * @return JidVec
 *
 * @see JidVec
 */
public static JidVec subtractVector (JidVec vec1, JidVec vec2) {
    double[] v1, v2;

    v1 = new double[3];
    v2 = new double[3];
    vec1.getVectorArray(v1);
    vec2.getVectorArray(v2);
    return subtractVector(v1, v2);
}
/**
 * Subtracts two vectors.
 *
 * @param  vec1 double[]
 * @param  vec2 double[]
 * @return JidVec
 *
 * @see JidVec
 */
public static JidVec subtractVector (double[] vec1, double[] vec2) {
    int i;
    double[] v;

    v = new double[3];
    for (i=0; i<3; i++) v[i] = vec1[i] - vec2[i];
    return new JidVec(v);
}
/**
 * Normalise a vector. Returns null for a zero-length vector.
 *
 * @param  vec JidVec
 * @return JidVec
 *
 * @see JidVec
 */
public static JidVec normaliseVector (JidVec vec) {
    double[] v;

    v = new double[3];
    vec.getVectorArray(v);
    return normaliseVector(v);
}
/**
 * Normalise a vector. Returns null for a zero-length vector.
 *
 * @param  vec double[]
 * @return JidVec
 *
 * @see JidVec
 */
public static JidVec normaliseVector (double[] vec) {
    double r;
    int i;
    double[] v;

    v = new double[3];
    r = java.lang.Math.sqrt(vec[0]*vec[0] + vec[1]*vec[1] + vec[2]*vec[2]);
    // Only an exactly zero length returns null, and callers must check for it.
    if (r!=0.) {
        for (i=0; i<3; i++) v[i] = vec[i]/r;
        return new JidVec(v);
    }
    else
        return null;
}
/**
 * Find the magnitude of a vector.
 * @param vec JidVec
 * @return double
 */
public static double vectorMagnitude (JidVec vec) {
    double[] v;

    v = new double[3];
    vec.getVectorArray(v);
    return vectorMagnitude(v);
}
/**
 * Find the magnitude of a vector.
 * @param vec double[]
 * @return double
 */
public static double vectorMagnitude (double[] vec) {
    return java.lang.Math.sqrt(vec[0]*vec[0] + vec[1]*vec[1] + vec[2]*vec[2]);
}
/**
 * Find the angle in degrees between two vectors.
 * @param vec1 JidVec
 * @param vec2 JidVec
 * @return double
 */
public static double vectorAngle (JidVec vec1, JidVec vec2) {
    double[] v1, v2;
    double v1m, v2m;
    double cs, ang;

    v1 = new double[3];
    v2 = new double[3];
    vec1.getVectorArray(v1);
    vec2.getVectorArray(v2);
    v1m = java.lang.Math.sqrt(v1[0]*v1[0] + v1[1]*v1[1] + v1[2]*v1[2]);
    v2m = java.lang.Math.sqrt(v2[0]*v2[0] + v2[1]*v2[1] + v2[2]*v2[2]);
    cs = vectorDotProduct(v1, v2)/(v1m*v2m);
    // Rounding can push cs just past ±1, where acos would return NaN. A zero-length vector still
    // makes cs NaN.
    if (cs>1.) cs = 1.;
    if (cs<-1.) cs = -1.;
    ang = java.lang.Math.acos(cs);
    return 180./java.lang.Math.PI*ang;
}
/**
 * Compute the inner product of two vectors.
 *
 * @param vec1 JidVec
 * @param vec2 JidVec
 * @return double
 */
public static double vectorDotProduct (JidVec vec1, JidVec vec2) {
    double[] v1, v2;

    v1 = new double[3];
    v2 = new double[3];
    vec1.getVectorArray(v1);
    vec2.getVectorArray(v2);
    return vectorDotProduct(v1, v2);
}
/**
 * Compute the inner product of two vectors.
 *
 * @param v1 double[]
 * @param v2 double[]
 * @return double
 */
public static double vectorDotProduct (double[] v1, double[] v2) {
    return v1[0]*v2[0] + v1[1]*v2[1] + v1[2]*v2[2];
}
/**
 * Compute the vector cross product of two vectors.
 *
 * @param vec1 JidVec
 * @param vec2 JidVec
 * @return JidVec
 */
public static JidVec vectorCrossProduct (JidVec vec1, JidVec vec2) {
    double[] v1, v2;

    v1 = new double[3];
    v2 = new double[3];
    vec1.getVectorArray(v1);
    vec2.getVectorArray(v2);
    return vectorCrossProduct(v1, v2);
}
/**
 * Compute the vector cross product of two vectors.
 *
 * @param v1 double[]
 * @param v2 double[]
 * @return JidVec
 */
public static JidVec vectorCrossProduct (double[] v1, double[] v2) {
    double[] a;

    a = new double[3];
    a[0] = v1[1]*v2[2] - v2[1]*v1[2];
    a[1] = v1[2]*v2[0] - v2[2]*v1[0];
    a[2] = v1[0]*v2[1] - v2[0]*v1[1];
    return new JidVec(a);
}
/**
 * This method takes any N-by-N matrix and returns the inverse, using
 * Gauss-Jordan elimination with partial pivoting.
 * If the input matrix is not square, or is singular to the machine accuracy then the
 * error object 'err' is flagged and null is returned.
 * <p>
 * The determinant of the input matrix is returned via the 'determ' argument object
 * in the case of a non-singular matrix; otherwise it is set to zero.
 * <p>
 * The input matrix is supplied as an array 'mat[i][j]' where the first index is
 * the row, and the second index the column.
 *
 * @param mat input matrix
 * @param determ determinant returned
 * @param err error flag
 */
public static double[][] invertMatrix (double[][] mat, JidDouble determ, JidError err) {
    int i, j, k, n, imax;
    double amax, atmp, aitmp, amult, det, eps=1.E-12, div;
    double[][] a;            //   input matrix
    double[][] ai;           //   inverted matrix

    err.clear();
    determ.value = 0.;

    n = mat.length;
    for (i=0; i<n; i++) {
        if (mat[i].length!=n) {
            err.err = true;
            // Flag -1 means the matrix was not square and 1 means it was singular. The determinant
            // stays 0 in both cases.
            err.flag = -1;
            err.msg1 = "Input matrix was not square";
            return null;
        }
    }
    // Both a and ai are fresh copies, so mat is left unchanged. An empty matrix (n=0) skips every
    // loop and returns an empty array with determinant 1.
    a = new double[n][n];
    ai = new double[n][n];
    for (i=0; i<n; i++) {
        for (j=0; j<n; j++) {
            a[i][j] = mat[i][j];
            ai[i][j] = 0.;
        }
        ai[i][i] = 1.;
    }
    det = 1.;
    for (k=0; k<n; k++) {
        //
        //    If we're not already at the end of the matrix, find the required row
        //    to use its largest entry for pivoting...
        //
        if (k<(n-1)) {
            // The last row has no rows below it to search, so it keeps its own pivot.
            imax = k;
            amax = java.lang.Math.abs(a[k][k]);
            for (i=(k+1); i<n; i++) {
                if (amax<java.lang.Math.abs(a[i][k])) {
                    imax = i;
                    amax = java.lang.Math.abs(a[i][k]);
                }
            }
            //
            //    Swap rows to pivot on the largest value...
            //
            if (imax != k) {
                // Swapping the same rows of ai keeps ai equal to the row operations applied so
                // far, which is what makes it the inverse at the end.
                for (j=0; j<n; j++) {
                    atmp = a[imax][j];
                    a[imax][j] = a[k][j];
                    a[k][j] = atmp;
                    aitmp = ai[imax][j];
                    ai[imax][j] = ai[k][j];
                    ai[k][j] = aitmp;
                }
                // Each row swap flips the sign of the determinant. For [[0,1],[1,0]] the swap
                // gives det=-1, the pivot is 1, and the result is -1.
                det = -det;
    
            }
        }
        // The threshold is absolute, not relative to the size of the entries, so a matrix such as
        // 1e-13 times the identity is reported singular even though it can be inverted.
        if (java.lang.Math.abs(a[k][k])<eps) {
            err.err = true;
            err.flag = 1;
            err.msg1 = "Singular Matrix";
            return null;
        }
        // The determinant is the product of the pivots, taken before the row is normalised, times
        // the sign from the swaps.
        det = a[k][k]*det;
        //
        //            Normalise current row
        //
        div = a[k][k];
        for (j=0; j<n; j++) {
            a[k][j] = a[k][j]/div;
            ai[k][j] = ai[k][j]/div;
        }
        //
        //            Subtract multiple current row from others...
        //
        for (i=0; i<n; i++) {
            // amult is read from the other row before the current row is subtracted from it.
            // Column k of a becomes 0 everywhere except the pivot.
            amult = a[i][k];
            if (i==k) {
                continue;  //   current row...
            }
            for (j=0; j<n; j++) {
                a[i][j] = a[i][j] - amult*a[k][j];
                ai[i][j] = ai[i][j] - amult*ai[k][j];
            }
        }
    }
    determ.value = det;
    return ai;
}
/**
 * Fit a circle to a set of points using a least-squares method.
 * Return the fitted circle, or null for failure.
 * <p>
 * <code>err.flag=1</code>, there were less than three points supplied;
 * <code>err.flag=2</code>, the normal equations were singular.
 * The cause is given by <code>err.msg1</code>.
 * <p>
 * The R.M.S. error is returned in <code>rms</code>.
 *
 */
public static JidCircle fitCircle (int np, double[] xx, double[] yy,
                                   JidDouble rms, JidError err) {

    double[][] a = new double[3][3];
    double[][] ain = new double[3][3];
    double[] b = new double[3];
    double[] c = new double[3];
    double x, y, xcen, ycen, rad, s, eps;
    Jid3x3 am, ainv;

    err.clear();

    // xx and yy must each hold at least np values.
    if (np<3) {
        err.err = true;
        err.flag = 1;
        err.msg1 = "At least three points needed";
        return null;
    }

    for (int i=0; i<3; i++) {
        b[i] = 0.;
        for (int j=0; j<3; j++) a[i][j]=0.;
    }

    // The fit uses x*x+y*y+D*x+E*y+F=0. These sums are the normal equations for minimising the
    // squared algebraic residual over D, E and F.
    for (int i=0; i<np; i++) {
        x = xx[i];
        y = yy[i];
        a[0][0] += x*x;
        a[0][1] += x*y;
        a[0][2] += x;
        a[1][1] += y*y;
        a[1][2] += y;
        // The x*x+y*y terms are moved to the right-hand side, which is why b is built by
        // subtraction.
        b[0] -= x*(x*x + y*y);
        b[1] -= y*(x*x + y*y);
        b[2] -= x*x + y*y;
    }
    a[1][0] = a[0][1];
    a[2][0] = a[0][2];
    a[2][1] = a[1][2];
    // a[2][2] is the sum of 1 over the points. The lower triangle is copied because the normal
    // matrix is symmetric.
    a[2][2] = (double)np;

    am = new Jid3x3(a);
    ainv = am.inverse();
    // Collinear points make the normal matrix singular. They end up here as flag 2.
    if (ainv==null) {
        err.err = true;
        err.flag = 2;
        err.msg1 = "Singular matrix";
        return null;
    }
    ainv.getMatrixArray(ain);

    for (int i=0; i<3; i++) {
        c[i] = 0.;
        for (int j=0; j<3; j++) c[i] += ain[i][j]*b[j];
    }

    // c holds D, E and F, so the centre is (-D/2,-E/2) and the radius is sqrt(xcen^2+ycen^2-F).
    // For (1,0),(0,1),(-1,0) this gives D=0, E=0, F=-1, so the centre is (0,0) with radius 1.
    xcen = -0.5*c[0];
    ycen = -0.5*c[1];
    rad = java.lang.Math.sqrt(xcen*xcen + ycen*ycen - c[2]);
    s = 0.;
    for (int i=0; i<np; i++) {
        // The residual is the radial distance from the fitted circle, not the algebraic residual
        // that was minimised. rms is therefore in the same units as the coordinates.
        eps = java.lang.Math.sqrt((xx[i] - xcen)*(xx[i] - xcen) + (yy[i] - ycen)*(yy[i] - ycen)) - rad;
        s += eps*eps;
    }
    rms.value = java.lang.Math.sqrt(s/(double)np);

    return new JidCircle(xcen, ycen, rad);
}
}
