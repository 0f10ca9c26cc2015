package MelreNix;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

//**********************************************************************
// Interface that all image file readers for XMLAiView should implement
//**********************************************************************
public interface MelreNixReader {

 // The readImageFile() method should return a MelreNixData object, 
 // containing:
 //
 // ns_ras  (number of samples in raster [fast])
 // nf_ras  (number of slow rows in raster [slow])
 // iorder  (integer describing order of arrangment of pixels - see below)
 // itype   (type of returned array - see below)
 // imgdata (array of objects [2D], the type of which depends on itype)
 // min_val (minimum value in imgdata)
 // max_val (maximum value in imgdata)
 // pixsiz_x (size of the pixel on the detector face along X, in metres)
 // pixsiz_y (size of the pixel on the detector face along Y, in metres)
 // null_pixel (the value associated with a null pixel, if any)
 // ovld_pixel (the value associated with an overloaded pixel, if any)
 // ovfl_flag (boolean indicating the possible presence of overloaded pixels 
 //            but without an ovld_pixel value specified)
 // o_ax1   (sample index of first pixel in image array - 1 can be assumed, 
 //          if the readImageFile() implementation makes no provision for 
 //          returning other values)
 // o_ax2   (row index of first pixel in image array - 1 can be assumed, 
 //          if the readImageFile() implementation makes no provision for 
 //          returning other values)
 // nreq_ax1 (number of pixels requested along sample axis - as imgdata can 
 //          always be assumed to be the entire raster - number of pixels
 //          along the samples axis can be assumed to be the same as ns_ras)
 // nreq_ax2 (number of pixels requested along row axis - as imgdata can 
 //          always be assumed to be the entire raster - number of pixels
 //          along the samples axis can be assumed to be the same as ns_ras)
 // img_bg  (array of objects [2D], the type of which depends on itype, and
 //          dimensions being the same as those of imgdata. This is required
 //          only if CBF-type background compensation information is associated
 //          with the image
 // cbg     (background compensation scale, to be used optionally by
 //          programs reading the image. Zero if there is 
 //          not background compensation information associated with
 //          the image)

 // NOTE ON ARRAY INDEXING 
 //
 // The 2D array imgdata is always indexed [i][j], where i is the index along
 // the samples axis (from 0 to na1-1) and j is the index along the rows axis 
 // (from 0 to na2-1). If the iorder parameter returned is 1-4, then na1 
 // equals ns_ras (i.e. 1st pixel is the 1st pixel of the fast row) and na2 
 // equals nf_ras (i.e. 2nd pixel is the 1st pixel of the 2nd row), whilst 
 // for iorder parameter values of 5,6,7 or 8 the dimensions of this  
 // array are swapped (so that the 1st pixel is the 1st pixel of the
 // slow row).
 //
 // The iorder parameter returned is one of the following, which define
 // the interpretation of the sequence of pixel values returned in imgdata:
 //
 // iorder = 1    1st pixel is top left of image, 1st pixel of 2nd row is under
 //               1st pixel of fast row
 // iorder = 2    1st pixel is bottom left of image, 1st pixel of 2nd row is 
 //               over 1st pixel of fast row
 // iorder = 3    1st pixel is top right of image, 1st pixel of 2nd row is under
 //               1st pixel of fast row
 // iorder = 4    1st pixel is bottom right of image, 1st pixel of 2nd row is 
 //               over 1st pixel of fast row
 // iorder = 5    1st pixel is top left of image, 1st pixel of 2nd row is under
 //               1st pixel of slow row (i.e. 1st pixel of 2nd row is 1st pixel
 //               of 2nd fast row)
 // iorder = 6    1st pixel is bottom left of image, 1st pixel of 2nd row is
 //               over 1st pixel of slow row (i.e. 1st pixel of 2nd row is 1st 
 //               pixel of 2nd fast row)
 // iorder = 7    1st pixel is top right of image, 1st pixel of 2nd row is under 
 //               1st pixel of slow row (i.e. 1st pixel of 2nd row is 1st pixel
 //               of 2nd fast row)
 // iorder = 8    1st pixel is bottom right of image, 1st pixel of 2nd row is
 //               over 1st pixel of slow row (i.e. 1st pixel of 2nd row is 1st 
 //               pixel of 2nd fast row)
 //
 // The imgdata array can be assumed to be of the type defined by the 
 // ityp parameter returned. This can be one of the following:
 //
 // ityp = 0      signed byte data 
 // ityp = 1      unsigned byte data
 // ityp = 2      unsigned 2-byte (i.e. short) data
 // ityp = 3      signed 4-byte (i.e. int) data
 // ityp = 4      32-bit floating point (i.e. float) data
 // ityp = 5      64-bit floating point (i.e. double) data
 // ityp = 6      24 bit unsigned RGB (i.e. byte[3] array) data
 // ityp = 7     deprecated



 // Note that any implementation of these methods should throw an exception
 // if the image file cannot be found, or if the file is corrupted, 
 // as otherwise the calling program may think an image has been successfully
 // loaded, when in fact memory allocated to hold the image is unusable.
 MelreNixData readImageFile(String filename, JidProgressHandler progress) throws MalformedURLException, FileNotFoundException, IOException; 
 
 

}
