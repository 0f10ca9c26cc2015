package MelreNix;

// Bundle of image data to be passed around together
//
public class MelreNixData implements Cloneable {

 public int ns_ras; // number of samples in raster
 public int nf_ras; // number of fast rows in raster
 public int iorder; // order to index pixel array (see MelreNixReader for definitions)
 public int type;   // specifies layout of pixel array (see MelreNixReader for definitions)
 public Object imgdata; // 2D array of pixel data (one of byte[][], byte[][][], short[][], int[][], float[][] or double[][])
 public int min_val; // minimum pixel value
 public int max_val; // maximum pixel value
 public int null_pixel; // pixel value to be interpreted as a null
 public int ovld_pixel; // pixel value to be interpreted as overloaded
 public boolean ovfl_flag; // overloaded pixels but no ovld_pixel value present
 public double pixsiz_x; // size of the pixel on the detector face along X
 public double pixsiz_y; // size of the pixel on the detector face along Y
 public int o_ax1; // sample index of 1st pixel in image array
 public int o_ax2; // row index of 1st pixel in image array
 public int nreq_ax1; // number of pixels requested along sample axis
 public int nreq_ax2; // number of pixels requested along row axis
 
 public int bg_cmp; // background compensation scale
 public Object img_bg; // background array (if bg_cmp non-zero)

 /**
  * Axis sizes after any swap for iorder; used only to clamp the requested region.
  */
 private int na1; // number of pixels along the samples axis actually present
                  // in the returned image matrix
 private int na2; // number if pixels along the rows axis actually present
                  // in the returned image matrix
 
 // ----------------------------------------------------------------------------

 public MelreNixData(int ns_ras, int nf_ras, int iorder, int type, Object imgdata,
		                 int min_val, int max_val, int null_pixel, int ovld_pixel, boolean flag,
		                 double pixsiz_x, double pixsiz_y, int o_ax1, int o_ax2,
		                 int nreq_ax1, int nreq_ax2, int cbg, Object bg) {

  // save parameters into public fields, performing some
  // sanity checking as we go
  if (ns_ras < 1) ns_ras = 1;
  this.ns_ras = ns_ras;
  if (nf_ras < 1) nf_ras = 1;
  this.nf_ras = nf_ras;
  // Out-of-range values fall back to iorder 1 and type 1 rather than failing.
  if (iorder < 1 || iorder > 8) iorder = 1;
  this.iorder = iorder;
  if (type < 0 || type > 7) type = 1;
  this.type = type;
  na1 = ns_ras;   // default axis 1 size (full raster size)
  // Orders 5 to 8 swap the axes. With ns_ras 1024, nf_ras 512 and iorder 5, na1 is 512 and na2 is
  // 1024.
  if (iorder > 4) na1 = nf_ras;
  na2 = nf_ras;   // default axis 2 size (full raster size)
  if (iorder > 4) na2 = ns_ras;
  if (o_ax1 < 1) o_ax1 = 1;
  // Origins are 1-based and kept within 1..na1 (or 1..na2).
  if (o_ax1 > na1) o_ax1 = na1;
  this.o_ax1 = o_ax1;
  if (o_ax2 < 1) o_ax2 = 1;
  if (o_ax2 > na2) o_ax2 = na2;
  this.o_ax2 = o_ax2;
  if (nreq_ax1 < 1) nreq_ax1 = 1;
  // The request cannot run past the raster edge. With na1 100 and o_ax1 91, at most 10 pixels
  // remain.
  if (nreq_ax1 > na1-o_ax1+1) nreq_ax1 = na1-o_ax1+1;
  this.nreq_ax1 = nreq_ax1;
  if (nreq_ax2 < 1) nreq_ax2 = 1;
  if (nreq_ax2 > na2-o_ax2+1) nreq_ax2 = na2-o_ax2+1;
  this.nreq_ax2 = nreq_ax2;
  this.pixsiz_x = pixsiz_x;
  this.pixsiz_y = pixsiz_y;
  this.min_val = min_val;
  this.max_val = max_val;
  this.null_pixel = null_pixel;
  this.ovld_pixel = ovld_pixel;
  this.ovfl_flag = flag;
  // Stored by reference, not copied.
  this.imgdata = imgdata;
  bg_cmp = cbg;
  img_bg = bg;
 }
 
 // ----------------------------------------------------------------------------

 public Object clone() {
  // function to create a copy of this MelreNixData, so that the same
  // image data can be drawn at multiple zoom factors and positions 
  // without having to be continually read again from disc

  MelreNixData imgcpy =  new MelreNixData(ns_ras, nf_ras, iorder, type, imgdata,
      min_val, max_val, null_pixel, ovld_pixel, ovfl_flag, pixsiz_x, pixsiz_y,
      o_ax1, o_ax2, nreq_ax1, nreq_ax2, bg_cmp, img_bg);
  // The copy passes through the constructor, so it is clamped again, and it shares the same pixel
  // and background arrays.
  return imgcpy;
 }
// ----------------------------------------------------------------------------
}
