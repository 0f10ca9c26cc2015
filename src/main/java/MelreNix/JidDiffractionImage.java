package MelreNix;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**Class to hold a diffraction image.
 * The methods to read and write the image data are Static methods in the class
 * so that they can be used without creating an image object. 
/* */
public class JidDiffractionImage 
{
	private int ns_ras;					// number of slow rasters
	private int nf_ras;					// number of fast pixels per raster
	private int iorder;					// scan order (X-ray software)
	private int type;					// data type (bytes or integers)
	private Object img_full = null;		// image array
	private int minval = 0;				// minimum pixel value
	private int maxval = 0;				// maximum pixel value
	private int null_pixel;				// background pixel value
	private int ovld_pixel;				// overload pixel value
	private boolean ovfl = false;		// whether squashed image has overflow
	private double pixsiz_x;			// X pixel size (mm)
	private double pixsiz_y;			// Y pixel size (mm)
	private int bgcmp;					// background image compression
	private Object img_bg = null;		// compressed and squashed background image array
	private boolean image_present = false;	// data present flag
	private int nax1_rasts;				// number of pixels in first axis
	private int nax2_rasts;				// number of pixels in second axis
//
	final int[] setbits = new int [] { 0, 1, 3, 7, 15, 31, 63, 127, 255,
			511, 1023, 2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143,
			524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431,
			67108863, 134217727, 268435455, 536870911, 1073741823, 2147483647,
			0xffffffff };
/** Constructor method
/* */
	public JidDiffractionImage()
	{
	}
/** Method to read, uncompress and unsquash an image, and store the data.
 * The image data is stored into the object ready to be accessed.
 * The image_reader passed as argument must implement the readImageFile method.
/* */
	public void readImage(MelreNixReader image_reader, String filnam, JidProgressHandler progress) throws MalformedURLException, FileNotFoundException, IOException
	{
// Use the method specific to this image format to read the image
		MelreNixData imgd = image_reader.readImageFile(filnam, progress);
// Copy the fields into the local fields
		ns_ras = imgd.ns_ras;
		nf_ras = imgd.nf_ras;
		iorder = imgd.iorder;
		type = imgd.type;
		img_full = imgd.imgdata;
		minval = imgd.min_val;
		maxval = imgd.max_val;
		null_pixel = imgd.null_pixel;
		ovld_pixel = imgd.ovld_pixel;
		ovfl = imgd.ovfl_flag;
		pixsiz_x = imgd.pixsiz_x;
		pixsiz_y = imgd.pixsiz_y;
		// A new read drops any background computed for the previous image.
		bgcmp = 0;
		img_bg = null;
// Put the slow and fast numbers of rasters into the local variables
		if (iorder < 5)
		{
			nax1_rasts = ns_ras;
			nax2_rasts = nf_ras;
		}
		else
		{
			nax1_rasts = nf_ras;
			nax2_rasts = ns_ras;
		}
		image_present = true;
	}
/** Method to return a MelreNixData instance holding the data stored in the object.
 * The image data array is not copied to a different array.
/* */
	public MelreNixData getMelreNixData()
	{
		// Arrays are shared, not copied, so changes through the returned object change this image.
		MelreNixData imgd = new MelreNixData(ns_ras, nf_ras, iorder, type, img_full,
				minval, maxval, null_pixel, ovld_pixel, ovfl, pixsiz_x, pixsiz_y, 1, 1,
				nax1_rasts, nax2_rasts, bgcmp, img_bg);
		return imgd;
	}
/** Method to set the values of a MelreNix object
 * @param imgd is the MelreNixData object containing the image data.
 * @param copy indicates whether to copy the image data or simply point to it.
 *  copy == false causes the data to be pointed to (saves memory).
 * @param set indicates what to copy. If set = 0 the image and background data
 *  are copied, if set = 1 only the image data is copied and if set = 2 only the
 *  background image data is copied.
/* */
	public void setImageData(MelreNixData imgd, boolean copy, int set)
	{
		boolean include_img = true;
		boolean include_bg = true;
		if (set == 1) include_bg = false;
		if (set == 2)
		{
// only copying new background image
			include_img = false;
			// A new background must match the stored image geometry, otherwise the call returns
			// with nothing changed.
			if (imgd.ns_ras != ns_ras) return;
			if (imgd.nf_ras != nf_ras) return;
			if (imgd.type != type) return;
			if (imgd.iorder != iorder) return;
		}
		if (set != 2)
		{
			minval = imgd.min_val;
			maxval = imgd.max_val;
			ns_ras = imgd.ns_ras;
			nf_ras = imgd.nf_ras;
			type = imgd.type;
			iorder = imgd.iorder;
			pixsiz_x = imgd.pixsiz_x;
			pixsiz_y = imgd.pixsiz_y;
			null_pixel = imgd.null_pixel;
			ovld_pixel = imgd.ovld_pixel;
		}
		// The axis sizes are recomputed from imgd, and for set 2 they match the stored ones.
		if (imgd.iorder < 5)
		{
			nax1_rasts = imgd.ns_ras;
			nax2_rasts = imgd.nf_ras;
		}
		else
		{
			nax1_rasts = imgd.nf_ras;
			nax2_rasts = imgd.ns_ras;
		}
		// The overflow flag comes with the image.
		if (include_img) ovfl = imgd.ovfl_flag;
		if (include_bg)
		{
			// Without a background in imgd, the stored img_bg is kept, not cleared.
			if (imgd.img_bg == null || imgd.bg_cmp < 1) include_bg = false;
		}
		if (include_img)
		{
			if (copy)
			{
				// With copy true, an array that is not byte[], short[] or int[] leaves img_full
				// unchanged.
				if (imgd.imgdata instanceof byte[])
				{
					byte [] byte_data = (byte[]) imgd.imgdata;
					byte [] byte_store = new byte [byte_data.length];
					for (int i = 0; i < byte_data.length; i++)
					{
						byte_store[i] = byte_data[i];
					}
					img_full = byte_store;
				}
				else if (imgd.imgdata instanceof short[])
				{
					short [] short_data = (short[]) imgd.imgdata;
					short [] short_store = new short [short_data.length];
					for (int i = 0; i < short_data.length; i++)
					{
						short_store[i] = short_data[i];
					}
					img_full = short_store;
				}
				else if (imgd.imgdata instanceof int[])
				{
					int [] int_data = (int[]) imgd.imgdata;
					int [] int_store = new int [int_data.length];
					for (int i = 0; i < int_data.length; i++)
					{
						int_store[i] = int_data[i];
					}
					img_full = int_store;
				}
			}
			else
			{
				// The array is shared, so later changes through imgd show here too.
				img_full = imgd.imgdata;
			}
		}
		if (include_bg)
		{
			bgcmp = imgd.bg_cmp;
			if (copy)
			{
				if (imgd.img_bg instanceof byte[])
				{
					byte [] byte_data = (byte[]) imgd.img_bg;
					byte [] byte_store = new byte [byte_data.length];
					for (int i = 0; i < byte_data.length; i++)
					{
						byte_store[i] = byte_data[i];
					}
					img_bg = byte_store;
				}
				else if (imgd.img_bg instanceof short[])
				{
					short [] short_data = (short[]) imgd.img_bg;
					short [] short_store = new short [short_data.length];
					for (int i = 0; i < short_data.length; i++)
					{
						short_store[i] = short_data[i];
					}
					img_bg = short_store;
				}
				else if (imgd.img_bg instanceof int[])
				{
					int [] int_data = (int[]) imgd.img_bg;
					int [] int_store = new int [int_data.length];
					for (int i = 0; i < int_data.length; i++)
					{
						int_store[i] = int_data[i];
					}
					img_bg = int_store;
				}
			}
			else
			{
				img_bg = imgd.img_bg;
			}
		}
		image_present = true;
		// Recomputed even for set 2.
		setMinMaxValues();
	}
/** Method to find and store the minimum and maximum pixel values
/* */
	public void setMinMaxValues()
	{
		int ival = 0;
		byte [] byte_data = null;
		short [] short_data = null;
		int [] int_data = null;
		// Does nothing when no image is present.
		if (!image_present) return;
		switch (type)
		{
		// Type 0 has no pixel array, so the range is set to 0..0.
		case 0:
			minval = 0;
			maxval = 0;
			return;
		case 1:
			byte_data = (byte[]) img_full;
			break;
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
			short_data = (short[]) img_full;
			break;
		case 3:
			int_data = (int[]) img_full;
			break;
		}
		int squash_fac1 = 0;
		int squash_fac2 = 1;
		int squash_fac3 = 1;
		if (type > 3)
		{
			switch (type)
			{
			case 4:
				squash_fac1 = 0;
				squash_fac2 = -1;
				squash_fac3 = 8;
				break;
			case 5:
				squash_fac1 = 32768;
				squash_fac2 = 1;
				squash_fac3 = 8;
				break;
			case 6:
				squash_fac1 = 32768;
				squash_fac2 = 1;
				squash_fac3 = 32;
				break;
			case 7:
				squash_fac1 = 127;
				squash_fac2 = -1;
				squash_fac3 = 256;
				break;
			}
		}
		// The scan starts afresh, so the range is that of the pixels alone.
		minval = Integer.MAX_VALUE;
		maxval = Integer.MIN_VALUE;
		for (int k = 0; k < ns_ras * nf_ras; k++)
		{
			switch (type)
			{
			case 1:
				ival = byte_data[k];
				if (ival < 0) ival += 256;
				break;
			case 2:
				ival = short_data[k];
				// Type 2 shorts are unsigned, so -1 counts as 65535.
				if (ival < 0) ival += 65536;
				break;
			case 3:
				ival = int_data[k];
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				ival = short_data[k];
				// These factors give the same values as unsquash. For example, type 7 with -1
				// gives (127+1)*256 = 32768.
				if (ival < 0) ival = (squash_fac1 + squash_fac2 * ival) * squash_fac3;
				break;
			}
			if (ival < minval) minval = ival;
			if (ival > maxval) maxval = ival;
		}
	}
/** Method to return the minimum value of the image as an integer
/* */
	public int getMinimumValue()
	{
		return minval;
	}
/** Method to return the maximum value of the image as an integer
/* */
	public int getMaximumValue()
	{
		return maxval;
	}
/** Method to return the maximum value storable in the array type.
 * This is an instance method and the stored image data type is used to calculate
 * the maximum.
/* */
	public int maximumStoreableValue()
	{
		return maximumStoreableValue(type);
	}
/** Static method to return the maximum value storable in the array type.
/* */
	public static int maximumStoreableValue(int type)
	{
		int max_ok = 0;
		switch (type)
		{
		case 0:
			max_ok = Integer.MAX_VALUE;
			break;
		case 1:
			max_ok = 255;
			break;
		case 2:
			max_ok = 65535;
			break;
		case 3:
			max_ok = Integer.MAX_VALUE;
			break;
		// Limits for the squashed types 4 to 7 equal what unsquash returns for their largest
		// encodings, and squash clamps to the same values.
		case 4:
			max_ok = 262144;
			break;
		case 5:
			max_ok = 262136;
			break;
		case 6:
			max_ok = 1048544;
			break;
		case 7:
			max_ok = 8421120;
			break;
		}
		return max_ok;
	}
/** Method to extract and return specified section of instance image.
/** The image data is decompressed and unsquashed here so that the returned
 * array is always an array of integers.
 * The section is defined by the origin pixel location, and the number of
 * pixels in each axis.
 * If the origin pixel location or the requested section is outside the bounds
 * of the image, only the part within the image bounds is returned and the rest of
 * the section is set to the ioutlim value.
 * The loop counter variables do not all count rasters and do not all start at 1.
 * The origin pixel location is the (1,1) element of the returned instance array.
/* */
	public int[][] getSection(int iax1_orig, int iax2_orig, int nax1, int nax2, int ioutlim, JidError jerr)
	{
		if (!image_present) return null;
		return getSection(new MelreNixData(ns_ras, nf_ras, iorder, type, img_full,
				minval, maxval, null_pixel, ovld_pixel, ovfl, pixsiz_x, pixsiz_y, 1, 1,
				nax1_rasts, nax2_rasts, 0, null),
				iax1_orig, iax2_orig, nax1, nax2, ioutlim, jerr);
	}
/** Static method to extract and return specified section of MelreNixData array.
/** The image data is decompressed and unsquashed here so that the returned
 * array is always an array of integers.
 * The section is defined by the origin pixel location, and the number of
 * pixels in each axis.
 * If the origin pixel location or the requested section is outside the bounds
 * of the image, only the part within the image bounds is returned and the rest of
 * the section is set to the ioutlim value.
 * The loop counter variables do not all count rasters and do not all start at 1.
 * The origin pixel location is the (1,1) element of the returned array.
/* */
	public static int[][] getSection(MelreNixData imgd, int iax1_orig, int iax2_orig, int nax1, int nax2, int ioutlim, JidError jerr)
	{
		int err = 0;
		jerr.clear();
		int islow_min = 0;
		int ifast_min = 0;
		int iax1_start = 0;
		int iax1_end = 0;
		int iax1_step = 0;
		int iax2_start = 0;
		int iax2_end = 0;
		int iax2_step = 0;
		int ipix = 0;
		byte [] byte_data = null;
		short [] short_data = null;
		int [] int_data = null;
		// Every flat index is raster-major with nf_ras pixels per slow raster.
		int nf_off = imgd.nf_ras;
		switch (imgd.type)
		{
		case 0:
			int_data = (int[]) imgd.imgdata;
			break;
		case 1:
			byte_data = (byte[]) imgd.imgdata;
			break;
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
			short_data = (short[]) imgd.imgdata;
			break;
		case 3:
			int_data = (int[]) imgd.imgdata;
			break;
		}
		int nax1_rasts;
		int nax2_rasts;
		if (imgd.iorder < 5)
		{
			nax1_rasts = imgd.ns_ras;
			nax2_rasts = imgd.nf_ras;
		}
		else
		{
			nax1_rasts = imgd.nf_ras;
			nax2_rasts = imgd.ns_ras;
		}
		// unsq selects the unsquash scheme. Types 5 to 7 share ktype 4 and differ only in unsq.
		int unsq = 0;
		int ktype = imgd.type;
		if (ktype == 2) unsq = 1;
		if (ktype > 4) ktype = 4;
		if (ktype == 4)
		{
			switch (imgd.type)
			{
			case 4:
				unsq = 2;
				break;
			case 5:
				unsq = 3;
				break;
			case 6:
				unsq = 4;
				break;
			case 7:
				unsq = 5;
				break;
			}
		}
// set up the array to return and start its initialization
		int [][] idata = new int [nax1] [nax2];
// calculate where to start and end the transfer for the different orders
		switch (imgd.iorder)
		{
		case 1:
			islow_min = iax1_orig;
			ifast_min = iax2_orig;
			iax1_start = 1;
			iax1_end = nax1;
			iax1_step = 1;
			iax2_start = 1;
			iax2_end = nax2;
			iax2_step = 1;
			break;
		// A reversed axis is located from its far end. For example, 100 rasters with origin 1 and
		// 10 pixels give a first raster of 91 and a last raster of 100.
		case 2:
			islow_min = iax1_orig;
			ifast_min = nax2_rasts - iax2_orig - nax2 + 2;
			iax1_start = 1;
			iax1_end = nax1;
			iax1_step = 1;
			iax2_start = nax2;
			iax2_end = 1;
			iax2_step = -1;
			break;
		case 3:
			islow_min = nax1_rasts - iax1_orig - nax1 + 2;
			ifast_min = iax2_orig;
			iax1_start = nax1;
			iax1_end = 1;
			iax1_step = -1;
			iax2_start = 1;
			iax2_end = nax2;
			iax2_step = 1;
			break;
		case 4:
			islow_min = nax1_rasts - iax1_orig - nax1 + 2;
			ifast_min = nax2_rasts - iax2_orig - nax2 + 2;
			iax1_start = nax1;
			iax1_end = 1;
			iax1_step = -1;
			iax2_start = nax2;
			iax2_end = 1;
			iax2_step = -1;
			break;
		// Orders 5 to 8 transpose, so axis 2 runs along slow rasters and axis 1 runs along fast
		// pixels.
		case 5:
			islow_min = iax2_orig;
			ifast_min = iax1_orig;
			iax2_start = 1;
			iax2_end = nax2;
			iax2_step = 1;
			iax1_start = 1;
			iax1_end = nax1;
			iax1_step = 1;
			break;
		case 7:
			islow_min = iax2_orig;
			ifast_min = nax1_rasts - iax1_orig - nax1 + 2;
			iax2_start = 1;
			iax2_end = nax2;
			iax2_step = 1;
			iax1_start = nax1;
			iax1_end = 1;
			iax1_step = -1;
			break;
		case 6:
			islow_min = nax2_rasts - iax2_orig - nax2 + 2;
			ifast_min = iax1_orig;
			iax2_start = nax2;
			iax2_end = 1;
			iax2_step = -1;
			iax1_start = 1;
			iax1_end = nax1;
			iax1_step = 1;
			break;
		case 8:
			islow_min = nax2_rasts - iax2_orig - nax2 + 2;
			ifast_min = nax1_rasts - iax1_orig - nax1 + 2;
			iax2_start = nax2;
			iax2_end = 1;
			iax2_step = -1;
			iax1_start = nax1;
			iax1_end = 1;
			iax1_step = -1;
			break;
		}
		int islow_max;
		int ifast_max;
		if (imgd.iorder < 5)
		{
			islow_max = islow_min + nax1 - 1;
			ifast_max = ifast_min + nax2 - 1;
		}
		else
		{
			islow_max = islow_min + nax2 - 1;
			ifast_max = ifast_min + nax1 - 1;
		}
// do sanity check on section bounds and initialize array if necessary
		if (islow_min < 1 || islow_max > imgd.ns_ras || ifast_min < 1 || ifast_max > imgd.nf_ras)
		{
			// idata is filled with ioutlim only when part of the section lies outside. Otherwise
			// every cell is overwritten below.
			err = 1;
			for (int iax1 = 0; iax1 < nax1; iax1++)
			{
				for (int iax2 = 0; iax2 < nax2; iax2++)
				{
					idata[iax1][iax2] = ioutlim;
				}
			}
			// Flag 2 means nothing overlaps and idata is all ioutlim. Flag 1 means partial
			// overlap.
			if (islow_min > imgd.ns_ras || islow_max < 1)
			{
				jerr.err = true;
				jerr.flag = 2;
				jerr.msg1 = "Requested section outside image";
				return idata;
			}
			if (ifast_min > imgd.nf_ras || ifast_max < 1)
			{
				jerr.err = true;
				jerr.flag = 2;
				jerr.msg1 = "Requested section outside image";
				return idata;
			}
		}
// now extract the section from the image
		if (imgd.iorder < 5)
		{
			// ks and koff start one raster early because the loop increments them first. On the
			// first pass, koff is (islow_min-1)*nf_off, the start of that raster.
			int ks = islow_min - 1;
			int koff = (ks - 1) * nf_off;
			for (int iax1 = iax1_start; iax1 != iax1_end + iax1_step; iax1 += iax1_step)
			{
				ks = ks + 1;
				koff += nf_off;
				// Rasters outside the image are skipped, so their cells keep ioutlim.
				if (ks < 1 || ks > imgd.ns_ras)
				{
					continue;
				}
				int kf = ifast_min - 1;
				for (int iax2 = iax2_start; iax2 != iax2_end + iax2_step; iax2 += iax2_step)
				{
					kf++;
					if (kf < 1 || kf > imgd.nf_ras)
					{
						continue;
					}
					switch (ktype)
					{
					case 0:
						ipix = int_data[koff + kf - 1];
						break;
					case 1:
						ipix = byte_data[koff + kf - 1];
						if (ipix < 0) ipix += 256;
						break;
					case 2:
						ipix = unsquash(unsq, short_data[koff + kf - 1]);
						break;
					case 3:
						ipix = int_data[koff + kf - 1];
						break;
					case 4:
						ipix = unsquash(unsq, short_data[koff + kf - 1]);
						break;
					}
					idata[iax1 - 1][iax2 - 1] = ipix;
				}
			}
		}
		else
		{
			int ks = islow_min - 1;
			int koff = (ks - 1) * nf_off;
			for (int iax2 = iax2_start; iax2 != iax2_end + iax2_step; iax2 += iax2_step)
			{
				ks = ks + 1;
				koff += nf_off;
				if (ks < 1 || ks > imgd.ns_ras)
				{
					continue;
				}
				int kf = ifast_min - 1;
				for (int iax1 = iax1_start; iax1 != iax1_end + iax1_step; iax1 += iax1_step)
				{
					kf++;
					if (kf < 1 || kf > imgd.nf_ras)
					{
						continue;
					}
					switch (ktype)
					{
					case 1:
						ipix = byte_data[koff + kf - 1];
						if (ipix < 0) ipix += 256;
						break;
					case 2:
						ipix = unsquash(unsq, short_data[koff + kf - 1]);
						break;
					case 0:
					case 3:
						ipix = int_data[koff + kf - 1];
						break;
					case 4:
						ipix = unsquash(unsq, short_data[koff + kf - 1]);
						break;
					}
					idata[iax1 - 1][iax2 - 1] = ipix;
				}
			}
		}
		if (err == 1)
		{
			jerr.err = true;
			jerr.flag = 1;
			jerr.msg1 = "Requested section partly outside image";
		}
		return idata;
	}
/** Method to extract and return specified line of instance image.
/** The line that is extracted is along axis1 (the first index of the image and
 * usually the X axis). The image data is decompressed and unsquashed here so that the returned
 * array is always an array of integers.
 * The line is defined by the origin pixel location, and the number of pixels
 * along that axis.
 * If the origin pixel location or the requested line is outside the bounds
 * of the image, only the part within the image bounds is returned and the rest of
 * the line is set to the ioutlim value.
 * The loop counter variables do not all count rasters and do not all start at 1.
 * The origin pixel location is the first element of the returned instance array.
/* */
	public int[] getAxis1Line(int iax1_orig, int iax2_orig, int nax1, int ioutlim, JidError jerr)
	{
		if (!image_present) return null;
		return getAxis1Line(new MelreNixData(ns_ras, nf_ras, iorder, type,
				img_full, minval, maxval, null_pixel, ovld_pixel, ovfl, pixsiz_x, pixsiz_y, 1, 1,
				nax1_rasts, nax2_rasts, 0, null),
				iax1_orig, iax2_orig, nax1, ioutlim, jerr);
	}
/** Static method to extract and return specified line of MelreNixData array.
/** The line that is extracted is along axis1 (the first index of the image and
 * usually the X axis). The image data is decompressed and unsquashed here so that the returned
 * array is always an array of integers.
 * The line is defined by the origin pixel location, and the number of pixels
 * along that axis.
 * If the origin pixel location or the requested line is outside the bounds
 * of the image, only the part within the image bounds is returned and the rest of
 * the line is set to the ioutlim value.
 * The loop counter variables do not all count rasters and do not all start at 1.
 * The origin pixel location is the first element of the returned array.
/* */
	public static int[] getAxis1Line(MelreNixData imgd, int iax1_orig, int iax2_orig, int nax1, int ioutlim, JidError jerr)
	{
		int err = 0;
		jerr.clear();
		int islow_min = 0;
		int ifast_min = 0;
		int iax1_start = 0;
		int iax1_end = 0;
		int iax1_step = 0;
		int ipix = 0;
		byte [] byte_data = null;
		short [] short_data = null;
		int [] int_data = null;
		int nf_off = imgd.nf_ras;
		switch (imgd.type)
		{
		case 0:
			int_data = (int[]) imgd.imgdata;
			break;
		case 1:
			byte_data = (byte[]) imgd.imgdata;
			break;
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
			short_data = (short[]) imgd.imgdata;
			break;
		case 3:
			int_data = (int[]) imgd.imgdata;
			break;
		}
		int nax1_rasts;
		int nax2_rasts;
		if (imgd.iorder < 5)
		{
			nax1_rasts = imgd.ns_ras;
			nax2_rasts = imgd.nf_ras;
		}
		else
		{
			nax1_rasts = imgd.nf_ras;
			nax2_rasts = imgd.ns_ras;
		}
		int unsq = 0;
		int ktype = imgd.type;
		if (ktype == 2) unsq = 1;
		if (ktype > 4) ktype = 4;
		if (ktype == 4)
		{
			switch (imgd.type)
			{
			case 4:
				unsq = 2;
				break;
			case 5:
				unsq = 3;
				break;
			case 6:
				unsq = 4;
				break;
			case 7:
				unsq = 5;
				break;
			}
		}
// set up the array to return and start its initialization
		int [] idata = new int [nax1];
// calculate where to start and end the transfer for the different orders
		switch (imgd.iorder)
		{
		case 1:
			islow_min = iax1_orig;
			ifast_min = iax2_orig;
			iax1_start = 1;
			iax1_end = nax1;
			iax1_step = 1;
		break;
		case 2:
			islow_min = iax1_orig;
			// A single fast index is reversed as n - i + 1. For example, 100 pixels with origin 1
			// give pixel 100.
			ifast_min = nax2_rasts - iax2_orig + 1;
			iax1_start = 1;
			iax1_end = nax1;
			iax1_step = 1;
		break;
		case 3:
			islow_min = nax1_rasts - iax1_orig - nax1 + 2;
			ifast_min = iax2_orig;
			iax1_start = nax1;
			iax1_end = 1;
			iax1_step = -1;
		break;
		case 4:
			islow_min = nax1_rasts - iax1_orig - nax1 + 2;
			ifast_min = nax2_rasts - iax2_orig + 1;
			iax1_start = nax1;
			iax1_end = 1;
			iax1_step = -1;
		break;
		case 5:
			islow_min = iax2_orig;
			ifast_min = iax1_orig;
			iax1_start = 1;
			iax1_end = nax1;
			iax1_step = 1;
		break;
		case 7:
			islow_min = iax2_orig;
			ifast_min = nax1_rasts - iax1_orig - nax1 + 2;
			iax1_start = nax1;
			iax1_end = 1;
			iax1_step = -1;
		break;
		case 6:
			islow_min = nax2_rasts - iax2_orig + 1;
			ifast_min = iax1_orig;
			iax1_start = 1;
			iax1_end = nax1;
			iax1_step = 1;
		break;
		case 8:
			islow_min = nax2_rasts - iax2_orig + 1;
			ifast_min = nax1_rasts - iax1_orig - nax1 + 2;
			iax1_start = nax1;
			iax1_end = 1;
			iax1_step = -1;
		break;
		}
		int islow_max;
		int ifast_max;
		if (imgd.iorder < 5)
		{
			// For orders 1 to 4, an axis 1 line crosses slow rasters at one fast index. For orders
			// 5 to 8 it lies inside one raster.
			islow_max = islow_min + nax1 - 1;
			ifast_max = ifast_min;
		}
		else
		{
			islow_max = islow_min;
			ifast_max = ifast_min + nax1 - 1;
		}
// do sanity check on section bounds and initialize array if necessary
		if (islow_min < 1 || islow_max > imgd.ns_ras || ifast_min < 1 || ifast_max > imgd.nf_ras)
		{
			err = 1;
			for (int iax1 = 0; iax1 < nax1; iax1++)
			{
				idata[iax1] = ioutlim;
			}
			if (islow_min > imgd.ns_ras || islow_max < 1)
			{
				jerr.err = true;
				jerr.flag = 2;
				jerr.msg1 = "Requested line outside image";
				return idata;
			}
			if (ifast_min > imgd.nf_ras || ifast_max < 1)
			{
				jerr.err = true;
				jerr.flag = 2;
				jerr.msg1 = "Requested line outside image";
				return idata;
			}
		}
// now extract the line from the image
		if (imgd.iorder >= 5)
		{
			// The line is a single slow raster, and fast pixels outside the image keep ioutlim.
			int ks = islow_min;
			int koff = (ks - 1) * nf_off;
			if (ks < 1 || ks > imgd.ns_ras)
			{
				jerr.err = true;
				jerr.flag = 2;
				jerr.msg1 = "Requested line outside image";
				return idata;
			}
			int kf = ifast_min - 1;
			for (int iax1 = iax1_start; iax1 != iax1_end + iax1_step; iax1 += iax1_step)
			{
				kf++;
				if (kf < 1 || kf > imgd.nf_ras)
				{
					continue;
				}
				switch (ktype)
				{
				case 0:
					ipix = int_data[koff + kf - 1];
					break;
				case 1:
					ipix = byte_data[koff + kf - 1];
					if (ipix < 0) ipix += 256;
					break;
				case 2:
					ipix = unsquash(unsq, short_data[koff + kf - 1]);
					break;
				case 3:
					ipix = int_data[koff + kf - 1];
					break;
				case 4:
					ipix = unsquash(unsq, short_data[koff + kf - 1]);
					break;
				}
				idata[iax1 - 1] = ipix;
			}
		}
		else
		{
			int ks = islow_min - 1;
			int koff = (ks - 1) * nf_off;
			for (int iax1 = iax1_start; iax1 != iax1_end + iax1_step; iax1 += iax1_step)
			{
				ks = ks + 1;
				koff += nf_off;
				if (ks < 1 || ks > imgd.ns_ras)
				{
					continue;
				}
				// The fast index is fixed for the whole line, so if it is out of range nothing can
				// be read.
				int kf = ifast_min;
				if (kf < 1 || kf > imgd.nf_ras)
				{
					jerr.err = true;
					jerr.flag = 2;
					jerr.msg1 = "Requested line outside image";
					return idata;
				}
				switch (ktype)
				{
				case 0:
					ipix = int_data[koff + kf - 1];
					break;
				case 1:
					ipix = byte_data[koff + kf - 1];
					if (ipix < 0) ipix += 256;
					break;
				case 2:
					ipix = unsquash(unsq, short_data[koff + kf - 1]);
					break;
				case 3:
					ipix = int_data[koff + kf - 1];
					break;
				case 4:
					ipix = unsquash(unsq, short_data[koff + kf - 1]);
					break;
				}
				idata[iax1 - 1] = ipix;
			}
		}
		if (err == 1)
		{
			jerr.err = true;
			jerr.flag = 1;
			jerr.msg1 = "Requested line partly outside image";
		}
		return idata;
	}
/** Method to extract and return specified line of instance image.
/** The line that is extracted is along axis2 (the second index of the image and
 * usually the Y axis). The image data is decompressed and unsquashed here so that the returned
 * array is always an array of integers.
 * The line is defined by the origin pixel location, and the number of pixels
 * along that axis.
 * If the origin pixel location or the requested line is outside the bounds
 * of the image, only the part within the image bounds is returned and the rest of
 * the line is set to the ioutlim value.
 * The loop counter variables do not all count rasters and do not all start at 1.
 * The origin pixel location is the first element of the returned instance array.
/* */
	public int[] getAxis2Line(int iax1_orig, int iax2_orig, int nax2, int ioutlim, JidError jerr)
	{
		if (!image_present) return null;
		return getAxis2Line(new MelreNixData(ns_ras, nf_ras, iorder, type,
				img_full, minval, maxval, null_pixel, ovld_pixel, ovfl, pixsiz_x, pixsiz_y, 1, 1,
				nax1_rasts, nax2_rasts, 0, null),
				iax1_orig, iax2_orig, nax2, ioutlim, jerr);
	}
/** Static method to extract and return specified line of MelreNixData array.
/** The line that is extracted is along axis2 (the second index of the image and
 * usually the Y axis). The image data is decompressed and unsquashed here so that the returned
 * array is always an array of integers.
 * The line is defined by the origin pixel location, and the number of pixels
 * along that axis.
 * If the origin pixel location or the requested line is outside the bounds
 * of the image, only the part within the image bounds is returned and the rest of
 * the line is set to the ioutlim value.
 * The loop counter variables do not all count rasters and do not all start at 1.
 * The origin pixel location is the first element of the returned array.
/* */
	public static int[] getAxis2Line(MelreNixData imgd, int iax1_orig, int iax2_orig, int nax2, int ioutlim, JidError jerr)
	{
		int err = 0;
		jerr.clear();
		int islow_min = 0;
		int ifast_min = 0;
		int iax2_start = 0;
		int iax2_end = 0;
		int iax2_step = 0;
		int ipix = 0;
		byte [] byte_data = null;
		short [] short_data = null;
		int [] int_data = null;
		int nf_off = imgd.nf_ras;
		switch (imgd.type)
		{
		case 0:
			int_data = (int[]) imgd.imgdata;
			break;
		case 1:
			byte_data = (byte[]) imgd.imgdata;
			break;
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
			short_data = (short[]) imgd.imgdata;
			break;
		case 3:
			int_data = (int[]) imgd.imgdata;
			break;
		}
		int nax1_rasts;
		int nax2_rasts;
		if (imgd.iorder < 5)
		{
			nax1_rasts = imgd.ns_ras;
			nax2_rasts = imgd.nf_ras;
		}
		else
		{
			nax1_rasts = imgd.nf_ras;
			nax2_rasts = imgd.ns_ras;
		}
		int unsq = 0;
		int ktype = imgd.type;
		if (ktype == 2) unsq = 1;
		if (ktype > 4) ktype = 4;
		if (ktype == 4)
		{
			switch (imgd.type)
			{
			case 4:
				unsq = 2;
				break;
			case 5:
				unsq = 3;
				break;
			case 6:
				unsq = 4;
				break;
			case 7:
				unsq = 5;
				break;
			}
		}
// set up the array to return and start its initialization
		int [] idata = new int [nax2];
// calculate where to start and end the transfer for the different orders
		switch (imgd.iorder)
		{
		case 1:
			islow_min = iax1_orig;
			ifast_min = iax2_orig;
			iax2_start = 1;
			iax2_end = nax2;
			iax2_step = 1;
		break;
		case 2:
			islow_min = iax1_orig;
			ifast_min = nax2_rasts - iax2_orig - nax2 + 2;
			iax2_start = nax2;
			iax2_end = 1;
			iax2_step = -1;
		break;
		case 3:
			// A single slow index is reversed as n - i + 1.
			islow_min = nax1_rasts - iax1_orig + 1;
			ifast_min = iax2_orig;
			iax2_start = 1;
			iax2_end = nax2;
			iax2_step = 1;
		break;
		case 4:
			islow_min = nax1_rasts - iax1_orig + 1;
			ifast_min = nax2_rasts - iax2_orig - nax2 + 2;
			iax2_start = nax2;
			iax2_end = 1;
			iax2_step = -1;
		break;
		case 5:
			islow_min = iax2_orig;
			ifast_min = iax1_orig;
			iax2_start = 1;
			iax2_end = nax2;
			iax2_step = 1;
		break;
		case 7:
			islow_min = iax2_orig;
			ifast_min = nax1_rasts - iax1_orig + 1;
			iax2_start = 1;
			iax2_end = nax2;
			iax2_step = 1;
		break;
		case 6:
			islow_min = nax2_rasts - iax2_orig - nax2 + 2;
			ifast_min = iax1_orig;
			iax2_start = nax2;
			iax2_end = 1;
			iax2_step = -1;
		break;
		case 8:
			islow_min = nax2_rasts - iax2_orig - nax2 + 2;
			ifast_min = nax1_rasts - iax1_orig + 1;
			iax2_start = nax2;
			iax2_end = 1;
			iax2_step = -1;
		break;
		}
		int islow_max;
		int ifast_max;
		if (imgd.iorder < 5)
		{
			// For orders 1 to 4, an axis 2 line lies inside one slow raster. For orders 5 to 8 it
			// crosses rasters.
			islow_max = islow_min;
			ifast_max = ifast_min + nax2 - 1;
		}
		else
		{
			islow_max = islow_min + nax2 - 1;
			ifast_max = ifast_min;
		}
// do sanity check on section bounds and initialize array if necessary
		if (islow_min < 1 || islow_max > imgd.ns_ras || ifast_min < 1 || ifast_max > imgd.nf_ras)
		{
			err = 1;
			for (int iax2 = 0; iax2 < nax2; iax2++)
			{
				idata[iax2] = ioutlim;
			}
			if (islow_min > imgd.ns_ras || islow_max < 1)
			{
				jerr.err = true;
				jerr.flag = 2;
				jerr.msg1 = "Requested line outside image";
				return idata;
			}
			if (ifast_min > imgd.nf_ras || ifast_max < 1)
			{
				jerr.err = true;
				jerr.flag = 2;
				jerr.msg1 = "Requested line outside image";
				return idata;
			}
		}
// now extract the line from the image
		if (imgd.iorder < 5)
		{
			int ks = islow_min;
			int koff = (ks - 1) * nf_off;
			if (ks < 1 || ks > imgd.ns_ras)
			{
				jerr.err = true;
				jerr.flag = 2;
				jerr.msg1 = "Requested line outside image";
				return idata;
			}
			int kf = ifast_min - 1;
			for (int iax2 = iax2_start; iax2 != iax2_end + iax2_step; iax2 += iax2_step)
			{
				kf++;
				if (kf < 1 || kf > imgd.nf_ras)
				{
					continue;
				}
				switch (ktype)
				{
				case 0:
					ipix = int_data[koff + kf - 1];
					break;
				case 1:
					ipix = byte_data[koff + kf - 1];
					if (ipix < 0) ipix += 256;
					break;
				case 2:
					ipix = unsquash(unsq, short_data[koff + kf - 1]);
					break;
				case 3:
					ipix = int_data[koff + kf - 1];
					break;
				case 4:
					ipix = unsquash(unsq, short_data[koff + kf - 1]);
					break;
				}
				idata[iax2 - 1] = ipix;
			}
		}
		else
		{
			int ks = islow_min - 1;
			int koff = (ks - 1) * nf_off;
			for (int iax2 = iax2_start; iax2 != iax2_end + iax2_step; iax2 += iax2_step)
			{
				ks = ks + 1;
				koff += nf_off;
				if (ks < 1 || ks > imgd.ns_ras)
				{
					continue;
				}
				int kf = ifast_min;
				if (kf < 1 || kf > imgd.nf_ras)
				{
					jerr.err = true;
					jerr.flag = 2;
					jerr.msg1 = "Requested line outside image";
					return idata;
				}
				switch (ktype)
				{
				case 1:
					ipix = byte_data[koff + kf - 1];
					if (ipix < 0) ipix += 256;
					break;
				case 2:
					ipix = unsquash(unsq, short_data[koff + kf - 1]);
					break;
				case 0:
				case 3:
					ipix = int_data[koff + kf - 1];
					break;
				case 4:
					ipix = unsquash(unsq, short_data[koff + kf - 1]);
					break;
				}
				idata[iax2 - 1] = ipix;
			}
		}
		if (err == 1)
		{
			jerr.err = true;
			jerr.flag = 1;
			jerr.msg1 = "Requested line partly outside image";
		}
		return idata;
	}
/** Method to return a specific instance image pixel
/** The image data is decompressed and unsquashed here so that the returned
 * value is always an integer.
 * The coordinates of the pixel to be returned are defined in the first
 * axis (iax1_pix) and second axis (iax2_pix).
/* */
	public int getPixel(int iax1_pix, int iax2_pix, int ioutlim, JidError jerr)
	{
		// With no image, -1 is returned and jerr is left as it was.
		if (!image_present) return -1;
		return getPixel(new MelreNixData(ns_ras, nf_ras, iorder, type,
				img_full, minval, maxval, null_pixel, ovld_pixel, ovfl, pixsiz_x, pixsiz_y, 1, 1,
				nax1_rasts, nax2_rasts, 0, null),
				iax1_pix, iax2_pix, ioutlim, jerr);
	}
/** Static method to return a specific pixel from a MelreNixData array
/** The pixel is returned from the data array that is passed to the method.
 * The image data is decompressed and unsquashed here so that the returned
 * value is always an integer.
 * The coordinates of the pixel to be returned are defined in the first
 * axis (iax1_pix) and second axis (iax2_pix).
/* */
	public static int getPixel(MelreNixData imgd, int iax1_pix, int iax2_pix, int ioutlim, JidError jerr)
	{
		// Every rejected coordinate returns ioutlim with jerr.flag 2.
		int idata = ioutlim;
		jerr.clear();
		int axs_pix = 0;
		int axf_pix = 0;
		byte [] byte_data = null;
		short [] short_data = null;
		int [] int_data = null;
		int nf_off = imgd.nf_ras;
		// Orders 1 to 4 take the slow index from axis 1, and orders 5 to 8 take it from axis 2.
		// Orders 2, 4, 7, 8 reverse the fast index and orders 3, 4, 6, 8 reverse the slow index,
		// each as n - i + 1.
		switch (imgd.iorder)
		{
		case 1:
			axs_pix = iax1_pix;
			axf_pix = iax2_pix;
			break;
		case 2:
			axs_pix = iax1_pix;
			axf_pix = imgd.nf_ras - iax2_pix + 1;
			break;
		case 3:
			axs_pix = imgd.ns_ras - iax1_pix + 1;
			axf_pix = iax2_pix;
			break;
		case 4:
			axs_pix = imgd.ns_ras - iax1_pix + 1;
			axf_pix = imgd.nf_ras - iax2_pix + 1;
			break;
		case 5:
			axs_pix = iax2_pix;
			axf_pix = iax1_pix;
			break;
		case 7:
			axs_pix = iax2_pix;
			axf_pix = imgd.nf_ras - iax1_pix + 1;
			break;
		case 6:
			axs_pix = imgd.ns_ras - iax2_pix + 1;
			axf_pix = iax1_pix;
			break;
		case 8:
			axs_pix = imgd.ns_ras - iax2_pix + 1;
			axf_pix = imgd.nf_ras - iax1_pix + 1;
			break;
		}
// do sanity check on pixel coordinates and return if necessary
		if (axs_pix < 1 || axs_pix > imgd.ns_ras)
		{
			jerr.err = true;
			jerr.flag = 2;
			jerr.msg1 = "Requested pixel outside image";
			return idata;
		}
		if (axf_pix < 1 || axf_pix > imgd.nf_ras)
		{
			jerr.err = true;
			jerr.flag = 2;
			jerr.msg1 = "Requested pixel outside image";
			return idata;
		}
// now extract the pixel from the image
		int ioff = (axs_pix - 1) * nf_off + axf_pix - 1;
		// ioff is zero-based and raster-major. For example, nf_ras 100, slow 2 and fast 5 give
		// 104.
		int unsq = 0;
		int ktype = imgd.type;
		if (ktype > 4) ktype = 4;
		switch (ktype)
		{
		case 0:
			int_data = (int[]) imgd.imgdata;
			idata = int_data[ioff];
			break;
		case 1:
			byte_data = (byte[]) imgd.imgdata;
			idata = byte_data[ioff];
			if (idata < 0) idata += 256;
			break;
		case 2:
			short_data = (short[]) imgd.imgdata;
			idata = unsquash(1, short_data[ioff]);
			break;
		case 3:
			int_data = (int[]) imgd.imgdata;
			idata = int_data[ioff];
			break;
		case 4:
			short_data = (short[]) imgd.imgdata;
			switch (imgd.type)
			{
			case 4:
				unsq = 2;
				break;
			case 5:
				unsq = 3;
				break;
			case 6:
				unsq = 4;
				break;
			case 7:
				unsq = 5;
				break;
			}
			idata = unsquash(unsq, short_data[ioff]);
			break;
		}
		return idata;
	}
/** Method to calculate instance background image.
 * The instance background image array is created with a type matching the image
 * data (byte, int or short).
 * The image is compressed by the integer factor specified in nbcmp.
 * npbox specifies the size of the square box in compressed background image
 * pixels.
 * The background image is determined using a median search for the required % (percent)
 * background pixels in the box, so the percent value is a nominal one only.
 * Background pixels nearer the edge than half a box are set to the nearest
 * calculated value.
/* */
	public boolean backgroundImage(int nbcmp, int npbox, int percent, JidProgressHandler progress, JidError errh)
	{
		if (errh != null) errh.clear();
		if (!image_present)
		{
			if (errh != null)
			{
				errh.err = true;
				errh.flag = -1;
				errh.msg1 = "No image present for a background calculation";
			}
			return false;
		}
		int i;	
		bgcmp = nbcmp;
		// nbcmp must be at least 1, because zero throws ArithmeticException here. Trailing rasters
		// that do not fill a tile are dropped.
		int ns_bg = ns_ras / nbcmp;
		int nf_bg = nf_ras / nbcmp;
		if (type == 1)
		{
			img_bg = new byte [ns_bg * nf_bg];
		}
		else if (type == 3 || type == 0)
		{
			img_bg = new int [ns_bg * nf_bg];
		}
		else
		{
			img_bg = new short [ns_bg * nf_bg];
		}
		// img_bg is replaced before the calculation, so a failure leaves a new, partly set or
		// empty background array.
		i = calculateBackgroundImage(img_full, type, ns_ras, nf_ras, bgcmp, npbox, percent, null_pixel, img_bg, progress);
		if (i == 0)
		{
			return true;
		}
		if (errh != null)
		{
			errh.err = true;
		}
		if (i == 1)
		{
			if (errh != null)
			{
				errh.flag = 1;
				errh.msg1 = "Background too high (>65000) for method";
			}
			return false;
		}
		if (i == 2)
		{
			if (errh != null)
			{
				errh.flag = 2;
				errh.msg1 = "Calculation box too big for image";
			}
			return false;
		}
		return false;
	}
/** Static method to allow static uses of the background image calculation.
 * The calculated background image data is returned in the array img_bg which must
 * exist before the method is called.
 * The other arguments must be set up before the method is called to hold all
 * of the necessary variables.
/* */
	public static int calculateBackgroundImage(Object img, int type, int ns_rasts, int nf_rasts, int bgcmp, int npbox, int percent, int null_pixel, Object img_bg, JidProgressHandler progress)
	{
		return img_bgcalc(img, type, ns_rasts, nf_rasts, bgcmp, npbox, percent, null_pixel, img_bg, progress);
	}
/** Method to write instance image to an output file
/** The image data is written unsquashed as integers.
/* */
	public int writeImageFile(String filnam, JidProgressHandler progress) throws MalformedURLException, FileNotFoundException, IOException
	{
		if (!image_present) return -1;
		MelreNixData imgd = new MelreNixData(ns_ras, nf_ras, iorder, type,
				img_full, minval, maxval, null_pixel, ovld_pixel, ovfl, pixsiz_x, pixsiz_y, 1, 1,
				nax1_rasts, nax2_rasts, 1, null);
		return writeImageFile(filnam, imgd, progress);
	}
/** Static method to write an array of image data to a file
/** The image data is written unsquashed as integers.
/* */
	public static int writeImageFile(String filnam, MelreNixData imgd, JidProgressHandler progress) throws MalformedURLException, FileNotFoundException, IOException
	{
		DataOutputStream dout = JidUtils.openDataOutputStream(filnam);
		try
		{
			return writeImageFile(dout, imgd, progress);
		}
		finally
		{
			// A failed write leaves the stream open, so the file is closed here; the failure is
			// already reported.
			try
			{
				dout.close();
			}
			catch (IOException e)
			{
			}
		}
	}
/** Static method to write an array of image data to DataOutputStream
/** Returns 0 on success, or the number of the raster being written when an
 * I/O error occurred.
 * The image data is written unsquashed as integers.
/* */
	public static int writeImageFile(DataOutputStream dout, MelreNixData imgd, JidProgressHandler progress) throws IOException
	{
		byte [] byte_data = null;
		short [] short_data = null;
		int [] int_data = null;
// Set the number of slow and fast rasters
		int nax1_rasts;
		int nax2_rasts;
		if (imgd.iorder < 5)
		{
			nax1_rasts = imgd.ns_ras;
			nax2_rasts = imgd.nf_ras;
		}
		else
		{
			nax1_rasts = imgd.nf_ras;
			nax2_rasts = imgd.ns_ras;
		}
// Set up the squashing parameters
		int ktype = 3;
		// ktype records only whether the pixels are written as 0 or 3. All pixel data goes out as
		// 4-byte ints, so the squashed types are not kept.
		switch (imgd.type)
		{
		case 0:
			int_data = (int[]) imgd.imgdata;
			ktype = 0;
			break;
		case 1:
			byte_data = (byte[]) imgd.imgdata;
			break;
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
			short_data = (short[]) imgd.imgdata;
			break;
		case 3:
			int_data = (int[]) imgd.imgdata;
			break;
		}
		int squash_fac1 = 0;
		int squash_fac2 = 1;
		int squash_fac3 = 1;
		if (imgd.type > 3)
		{
			switch (imgd.type)
			{
			case 4:
				squash_fac1 = 0;
				squash_fac2 = -1;
				squash_fac3 = 8;
				break;
			case 5:
				squash_fac1 = 32768;
				squash_fac2 = 1;
				squash_fac3 = 8;
				break;
			case 6:
				squash_fac1 = 32768;
				squash_fac2 = 1;
				squash_fac3 = 32;
				break;
			case 7:
				squash_fac1 = 127;
				squash_fac2 = -1;
				squash_fac3 = 256;
				break;
			}
		}
// Write the image header
		dout.writeInt(imgd.ns_ras);
		// With ns_ras, the header is ten big-endian ints, one boolean byte and two doubles, making
		// 57 bytes before the pixels.
		dout.writeInt(imgd.nf_ras);
		dout.writeInt(imgd.iorder);
		dout.writeInt(ktype);
		dout.writeInt(nax1_rasts);
		dout.writeInt(nax2_rasts);
		dout.writeInt(imgd.min_val);
		dout.writeInt(imgd.max_val);
		dout.writeInt(imgd.null_pixel);
		dout.writeInt(imgd.ovld_pixel);
		dout.writeBoolean(imgd.ovfl_flag);
		dout.writeDouble(imgd.pixsiz_x);
		dout.writeDouble(imgd.pixsiz_y);
// initialize for writing image
		int ipix;
		int irec = 0;
		int i;
		int j;
		int k = 0;
		if (progress != null)
		{
			progress.progress(0, imgd.ns_ras, 0);
		}
// now write image data in rasters to DataOutputStream
		switch (imgd.type)
		{
		case 0:
		case 3:			// integer images
			for (i = 0; i < imgd.ns_ras; i++)
			{
				irec++;
				// Each raster is written in its own try. A failure returns its 1-based number,
				// leaving the caller's stream open and partly written.
				try
				{
					for (j = 0; j < imgd.nf_ras; j++)
					{
						ipix = int_data[k];
						dout.writeInt(ipix);
						k++;
					}
				}
				catch (IOException e)
				{
// write failed
					if (progress != null)
					{
						progress.progress(2, imgd.ns_ras, irec);
					}
					return irec;
				}
				if (progress != null)
				{
					progress.progress(1, imgd.ns_ras, irec);
				}
			}
			break;
		case 1:			// byte images
			for (i = 0; i < imgd.ns_ras; i++)
			{
				irec++;
				try
				{
					for (j = 0; j < imgd.nf_ras; j++)
					{
						ipix = byte_data[k];
						if (ipix < 0) ipix += 256;
						dout.writeInt(ipix);
						k++;
					}
				}
				catch (IOException e)
				{
// write failed
					if (progress != null)
					{
						progress.progress(2, imgd.ns_ras, irec);
					}
					return irec;
				}
				if (progress != null)
				{
					progress.progress(1, imgd.ns_ras, irec);
				}
			}
			break;
		case 2:			// short images
			for (i = 0; i < imgd.ns_ras; i++)
			{
				irec++;
				try
				{
					for (j = 0; j < imgd.nf_ras; j++)
					{
						ipix = short_data[k];
						// Type 2 shorts are unsigned, so -1 is written as 65535.
						if (ipix < 0) ipix += 65536;
						dout.writeInt(ipix);
						k++;
					}
				}
				catch (IOException e)
				{
// write failed
					if (progress != null)
					{
						progress.progress(2, imgd.ns_ras, irec);
					}
					return irec;
				}
				if (progress != null)
				{
					progress.progress(1, imgd.ns_ras, irec);
				}
			}
			break;
		case 4:			// signed 1 byte squashed images
		case 5:			// signed 2 byte squashed images
		case 6:			// signed 4 byte squashed images
		case 7:			// signed 8 byte squashed images
			for (i = 0; i < imgd.ns_ras; i++)
			{
				irec++;
				try
				{
					for (j = 0; j < imgd.nf_ras; j++)
					{
						ipix = short_data[k];
						if (ipix < 0)
						{
							// These factors reproduce unsquash for types 4 to 7. For example, type
							// 5 with -1 writes 262136.
							ipix = (squash_fac1 + squash_fac2 * ipix) * squash_fac3;
						}
						dout.writeInt(ipix);
						k++;
					}
				}
				catch (IOException e)
				{
// write failed
					if (progress != null)
					{
						progress.progress(2, imgd.ns_ras, irec);
					}
					return irec;
				}
				if (progress != null)
				{
					progress.progress(1, imgd.ns_ras, irec);
				}
			}
			break;
		}
		// 0 is returned only after every raster is written and the stream is closed.
		dout.close();
		if (progress != null)
		{
			progress.progress(2, imgd.ns_ras, imgd.ns_ras);
		}
		return 0;
	}
/** Main method to read image data from an input buffered stream or an array and
 * store the data into array of the specified type, the output array element size
 * depending on the output type as follows:
 * out_siz=1  out_typ=1
 * out_siz=2  out_typ=2,4,5,6,7
 * out_siz=4  out_typ=3
/** Uncompress and unsquash data for the required order type.
/** Orders 1 to 4 keep the record axis as the slow axis, orders 5 to 8 transpose
 * the image; within each group the axes may be reversed.
/* */
	public static void readImageData(boolean read_file, Object fil_img, Object img_array, int out_typ, int typ, int order, boolean swap, int nax1_rasts, int nax2_rasts, int recl, JidProgressHandler progress, int [] outvals) throws IOException
	{
		BufferedInputStream bis = null;
		byte [] byte_data = null;
		short [] short_data = null;
		int [] int_data = null;
		JidBoolean overflow = new JidBoolean(false);
// initialize min/max values and validate the arguments
		int minval = 10000000;
		// Sentinels that the first in-range pixel replaces.
		int maxval = -10000000;
		boolean ovfl = false;
		// Out-of-range order and types fall back to 1 rather than failing.
		if (order < 1 || order > 8) order = 1;
		if (out_typ < 1 || out_typ > 7) out_typ = 1;
		if (typ < 1 || typ > 8) typ = 1;
		// Byte output has no squash path, so the input is also read as bytes.
		if (out_typ == 1 && typ != 1) typ = 1;
// initialize squash/unsquash selectors and record dimensions
		int unsq = 0;
		int sqsh = 0;
		// Orders 5 to 8 transpose, so records run along the second axis.
		int nrecs = nax1_rasts;
		int nrasts = nax2_rasts;
		if (order > 4)
		{
			nrecs = nax2_rasts;
			nrasts = nax1_rasts;
		}
// initialize size of uncompressed data
		int nbpix = 1;
		// Input types 2 and 4 to 7 read 2-byte pixels, type 3 reads 4 bytes, and types 1 and 8 read
		// 1 byte.
		if (typ > 1 && typ < 8) nbpix = 2;
		if (typ == 3) nbpix = 4;
// Determine the record length or number of bytes to read per read
		int lrec = recl;
		// recl 0 means each record is exactly one raster. A larger recl reads the extra bytes but
		// never turns them into pixels.
		if (lrec == 0)
		{
			lrec = nrasts * nbpix;
		}
// set up internal buffers when reading from a file, otherwise use the supplied array
		byte [] b_buf;
		short [] short_buf;
		int [] int_buf;
		// Both forms reuse one record buffer; the array form copies record ir of fil_img into it.
		if (read_file) bis = (BufferedInputStream) fil_img;
		b_buf = new byte [lrec];
		short_buf = new short [nrasts];
		int_buf = new int [nrasts];
// set up squash/unsquash factors for integer input images
		switch (typ)
		{
		case 2:
			unsq = 1;
			break;
		case 4:
			unsq = 2;
			break;
		case 5:
			unsq = 3;
			break;
		case 6:
			unsq = 4;
			break;
		case 7:
			unsq = 5;
			break;
		}
// set up squash/unsquash factors for integer output images
		switch (out_typ)
		{
		case 2:
			sqsh = 1;
			break;
		case 4:
			sqsh = 2;
			break;
		case 5:
			sqsh = 3;
			break;
		case 6:
			sqsh = 4;
			break;
		case 7:
			sqsh = 5;
			break;
		}
// set up size of output data
		int out_siz = 1;
		if (out_typ > 1) out_siz = 2;
		if (out_typ == 3) out_siz = 4;
// transfer variables
		int irec = 1;
		int j;
		int k;
		int step;
		int intens;
// initialize for reading image
		if (progress != null)
		{
			progress.progress(0, nrecs, 0);
		}
// set up array to use for output
		switch(out_siz)
		{
		case 1:
			byte_data = (byte[]) img_array;
			break;
		case 2:
			short_data = (short[]) img_array;
			break;
		case 4:
			int_data = (int[]) img_array;
			break;
		}
// read data records and store uncompressed/unsquashed integers
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b_buf));
		for (int ir = 0; ir < nrecs; ir++)
		{
			if (read_file)
			{
				int nb;
				try
				{
					nb = JidUtils.readBytes(bis, b_buf, lrec);
				}
				catch (IOException e)
				{
// read failed
					if (progress != null)
					{
						progress.progress(2, nrecs, irec);
					}
					throw new IOException("Error reading image record " + irec);
				}
				// A short record stops the read with the 1-based record number in the message.
				if (nb != lrec)
				{
					if (progress != null)
					{
						progress.progress(2, nrecs, irec);
					}
					throw new IOException("Error reading image record " + irec);
				}
				// Rewinds the stream to the start of b_buf. ByteArrayInputStream reads the live
				// array, so each new record is seen without a new stream.
				dis.reset();
// select data reading routine on input data size
				switch (nbpix)
				{
				case 1:					// byte data is read from b_buf as it is
					break;
				case 2:					// get short data
					int l = 0;
					for (k = 0; k < nrasts; k++)
					{
						// Each pair is swapped just before readShort reads it, turning
						// little-endian input into the big-endian order DataInputStream expects.
						if (swap)
						{
							byte tempc = b_buf[l];
							b_buf[l] = b_buf[l + 1];
							b_buf[l + 1] = tempc;
							l += 2;
						}
						short_buf[k] = dis.readShort();
					}
					break;
				case 4:					// get integer data
					l = 0;
					for (k = 0; k < nrasts; k++)
					{
						if (swap)
						{
							byte tempc = b_buf[l];
							b_buf[l] = b_buf[l + 3];
							b_buf[l + 3] = tempc;
							tempc = b_buf[l + 1];
							b_buf[l + 1] = b_buf[l + 2];
							b_buf[l + 2] = tempc;
							l += 4;
						}
						int_buf[k] = dis.readInt();
					}
					break;
				}
			}
			else
			{
				switch (nbpix)
				{
				case 1:
					k = 0;
					j = ir * nrasts;
					while (k < nrasts)
					{
						b_buf[k] = ((byte[]) fil_img)[j];
						k++;
						j++;
					}
					break;
				case 2:
					k = 0;
					j = ir * nrasts;
					while (k < nrasts)
					{
						short_buf[k] = ((short[]) fil_img)[j];
						if (swap)
						{
							JidUtils.swapI2(short_buf, k);
						}
						k++;
						j++;
					}
					break;
				case 4:
					k = 0;
					j = ir * nrasts;
					while (k < nrasts)
					{
						int_buf[k] = ((int[]) fil_img)[j];
						if (swap)
						{
							JidUtils.swapI4(int_buf, k);
						}
						k++;
						j++;
					}
					break;
				}
			}
// now set up offset to output array for different orders
			j = 0;
			step = 1;
			switch (order)
			{
			// For orders 1 to 4, record ir becomes an output row, written forward or backward.
			// Orders 3 and 4 start at the last row.
			case 1:
				j = ir * nrasts;
				step = 1;
				break;
			case 2:
				j = (ir + 1) * nrasts - 1;
				step = -1;
				break;
			case 3:
				j = (nrecs - ir - 1) * nrasts;
				step = 1;
				break;
			case 4:
				j = (nrecs - ir) * nrasts - 1;
				step = -1;
				break;
			// For orders 5 to 8, record ir becomes an output column with a stride of nrecs. For
			// example, with nrecs 3 and nrasts 4, record 1 fills indices 1, 4, 7, 10 under order
			// 5.
			case 5:
				j = ir;
				step = nrecs;
				break;
			case 6:
				j = nrecs - 1 - ir;
				step = nrecs;
				break;
			case 7:
				j = (nrasts - 1) * nrecs + ir;
				step = -nrecs;
				break;
			case 8:
				j = nrasts * nrecs - 1 - ir;
				step = -nrecs;
				break;
			}
// type of input and output integer no unsquashing is needed
			if (out_typ == typ)
			{
				// Same input and output type: raw stored values are copied unchanged. unsquash is
				// used only to get true intensities for min/max.
				switch (nbpix)
				{
				case 1:
					for (k = 0; k < nrasts; k++)
					{
						byte_data[j] = b_buf[k];
						intens = b_buf[k];
						if (intens < 0) intens += 256;
						if(intens < minval) minval = intens;
						if(intens > maxval) maxval = intens;
						j += step;
					}
					break;
				case 2:
					for (k = 0; k < nrasts; k++)
					{
						short_data[j] = short_buf[k];
						intens = unsquash(unsq, short_buf[k]);
						if(intens < minval) minval = intens;
						if(intens > maxval) maxval = intens;
						j += step;
					}
					break;
				case 4:
					for (k = 0; k < nrasts; k++)
					{
						int_data[j] = int_buf[k];
						intens = int_buf[k];
						if(intens < minval) minval = intens;
						if(intens > maxval) maxval = intens;
						j += step;
					}
					break;
				}
			}
			else
			{
// squash integer output data
				switch(out_siz)
				{
				case 2:
					switch (nbpix)
					{
					case 1:			// 1-byte integer : create/check image min/max
						for (k = 0; k < nrasts; k++)
						{
							if (typ == 8)
							{
								intens = imgByteLog(b_buf[k]);
							}
							else
							{
								intens = b_buf[k];
								if (intens < 0) intens += 256;
							}
							short_data[j] = squash(sqsh, intens, overflow);
							// ovfl keeps any overflow seen across the whole image, while squash
							// clears its own flag on every call.
							if (overflow.value) ovfl = true;
							if(intens < minval) minval = intens;
							if(intens > maxval) maxval = intens;
							j += step;
						}
						break;
					case 2:			// 2-byte integer : create/check image min/max
						for (k = 0; k < nrasts; k++)
						{
							intens = unsquash(unsq, short_buf[k]);
							short_data[j] = squash(sqsh, intens, overflow);
							if (overflow.value) ovfl = true;
							if(intens < minval) minval = intens;
							if(intens > maxval) maxval = intens;
							j += step;
						}
						break;
					case 4:			// 4-byte integer : create/check image min/max
						for (k = 0; k < nrasts; k++)
						{
							intens = int_buf[k];
							short_data[j] = squash(sqsh, intens, overflow);
							if (overflow.value) ovfl = true;
							if(intens < minval) minval = intens;
							if(intens > maxval) maxval = intens;
							j += step;
						}
						break;
					}
					break;
				case 4:
					switch (nbpix)
					{
					case 1:
						for (k = 0; k < nrasts; k++)
						{
							if(typ == 8)
							{
								intens = imgByteLog(b_buf[k]);
							}
							else
							{
								intens = b_buf[k];
								if (intens < 0) intens += 256;
							}
							int_data[j] = intens;
							if(intens < minval) minval = intens;
							if(intens > maxval) maxval = intens;
							j += step;
						}
						break;
					case 2:
						for (k = 0; k < nrasts; k++)
						{
							intens = unsquash(unsq, short_buf[k]);
							int_data[j] = intens;
							if(intens < minval) minval = intens;
							if(intens > maxval) maxval = intens;
							j += step;
						}
						break;
					}
				}
			}
// update output for current rasters
			if (progress != null)
			{
				// irec is 1-based, so each report gives the number of records done.
				progress.progress(1, nrecs, irec);
			}
			irec++;
		}
// finish the progress output
		if (progress != null)
		{
			progress.progress(2, nrecs, nrecs);
		}
		// outvals needs at least 3 slots: minimum, maximum, and 1 if any value was clipped by
		// squash.
		outvals[0] = minval;
		outvals[1] = maxval;
		outvals[2] = 0;
		if (ovfl) outvals[2] = 1;
	}
/** Method to unsquash a short value to an integer for the given compression (unsq)
/* */
public static int unsquash (int unsq, short ipx)
{
	// Non-negative shorts are literal values 0 to 32767. Negative shorts encode larger values, and
	// each scheme inverts the matching case of squash.
	switch (unsq)
	{
	case 1:		// no limits exceeded
		if (ipx >= 0) return ipx;	
		// For example, -1 gives 65535 and -25536 gives 40000.
		return 65536 + ipx;
	case 2:		// "signed 1 byte"
		if (ipx >= 0) return ipx;	
		// For example, -12500 gives 100000. The most negative short gives 262144, the type 4
		// limit.
		return -8 * ipx;
	case 3:		// "signed 2 byte"
		if (ipx >= 0) return ipx;	
		// For example, -20268 gives 100000, and -1 gives 262136, the type 5 limit.
		return  8 * (32768 + ipx);
	case 4:		// "signed 4 byte"
		if (ipx >= 0) return ipx;	
		// For example, -29643 gives 100000, and -1 gives 1048544, the type 6 limit.
		return 32 * (32768 + ipx);
	case 5:		// "signed 8 byte"
		if (ipx >= 0) return ipx;	
		// This equals 256*(127-ipx). For example, -1 gives 32768 and -32768 gives 8421120, the
		// type 7 limit.
		return 256 * -(1 + ipx) + 32768;
	default:	// compression not recognized
		return 0;
	} 
}
/** Method to squash calculated integer to short value for given compression (sqsh)
/* */
public static short squash (int sqsh, int ipx, JidBoolean ovfl)
{
	// The flag is reset on every call, so callers must check it after each value.
	ovfl.value = false;
	switch (sqsh)
	{
	case 1:		// "no compression"
		if (ipx < 0) ipx = 0;
		// For example, 40000 is stored as -25536.
		if (ipx < 32768) return (short) ipx;	
		if (ipx > 65535)
		{
			ovfl.value = true;
			ipx = 65535;
		}
		return (short)(ipx - 65536);
	case 2:		// "signed 1 byte"
		if (ipx < 0) ipx = 0;
		if (ipx < 32768) return (short) ipx;
		if (ipx > 262144)
		{
			ovfl.value = true;
			ipx = 262144;
		}
		// Negation happens before the division, which truncates toward zero. For example, 32768
		// gives -4096 and 100000 gives -12500.
		return (short) (-(ipx + 3) / 8);
	case 3:		// "signed 2 byte"
		if (ipx < 0) ipx = 0;
		if (ipx < 32768) return (short) ipx;
		if (ipx > 262136)
		{
			ovfl.value = true;
			ipx = 262136;
		}
		// For example, 100000 gives 12500-32768 = -20268, and 262136 gives -1.
		return (short) ((ipx + 3) / 8 - 32768);
	case 4:		// "signed 4 byte"
		if (ipx < 0) ipx = 0;
		if (ipx < 32768) return (short) ipx;
		if (ipx > 1048544)
		{
			ovfl.value = true;
			ipx = 1048544;
		}
		// For example, 100000 gives 3125-32768 = -29643.
		return (short) ((ipx + 15) / 32 - 32768);
	case 5:		// "signed 8 byte"
		if (ipx < 0) ipx = 0;
		if (ipx < 32768) return (short) ipx;
		if (ipx > 8421120)
		{
			ovfl.value = true;
			ipx = 8421120;
		}
		// For example, 32768 gives -383/256, which truncates to -1, and 100000 gives -264, which
		// reads back as 100096.
		return (short) ((32385 - ipx) / 256);
	default:	// compression not recognized
		return 0;
	} 
}
/** Method to calculate integer from logarithmic scale byte (typ = 8)
/* */
public static int imgByteLog (byte ipx)
{
	int ival = ipx;
	if (ival < 0) ival += 256;
	// Maps 0 to 255 onto 0 to 9999 on a log scale. For example, 128 gives about 100.8 before
	// JidUtils.nint.
	return  (JidUtils.nint(Math.pow(10.0, 4.0 * ival / 255.0) - 1.0));	
}
/** Method to unpack CCP4 packed image from BufferedInputStream into the array img
/** The CCP4 packed image can be version 1 or version 2 and the two versions are
 * handled separately.
 * The version number of the packed image is returned.
/* */
	public static int unpackImage(BufferedInputStream bis, int [] img) throws IOException
	{
		int BUFSIZ = 1024;
		int EOF = -1;
		int x = 0, y = 0, i = 0, c = 0, version = 0;
		StringBuffer header = new StringBuffer(BUFSIZ);
		String sep = ",:";
		int nl = 10;
/* skip to packed image header */
			while ((c != EOF) && (x == 0 || y == 0))
			{
				// Reads the stream one line at a time, up to BUFSIZ characters, until a header
				// line yields non-zero x and y or the stream ends.
				y = 0;
				x = 0;
				i = 0;
				c = 0;
				header.setLength(0);
				while ((i < BUFSIZ) && (c != EOF) && (c != nl) && (x == 0 && y == 0))
				{
					c = bis.read();
					header.append((char)c);
					if (c == nl)
					{
						// Drops the newline before the line is lowercased and split on ',' and
						// ':'.
						header.setLength(header.length() - 1);
						JidLineParser line = new JidLineParser(header.toString().toLowerCase(), sep);
						String str = line.nextField();
						if (str != null && str.startsWith("ccp4 packed image"))
						{
							version = 1;
							if (str.endsWith("v2")) version = 2;
							// One field is skipped before each of the two sizes.
							str = line.nextField();
							x = line.nextInt(0, 0);
							str = line.nextField();
							y = line.nextInt(0, 0);
						}
					}
					i++;
				}
			}
		if (version == 1)
		{
// unpack packed image version 1
			unpackV1(bis, x, y, img);
		}
		else if (version == 2)
		{
// unpack packed image version 2
			unpackV2(bis, x, y, img);
		}
		// Returns 0, with img untouched, when no header is found.
		return version;
	}
/** Method to unpack CBF packed SIGNED 32 bit image from BufferedInputStream into the array img
/* */
	public static void unpackSigned32bitCBF(BufferedInputStream bis, int nslow, int nfast, int order,
			JidProgressHandler progress, int ovld_val, int [] outvals, int nsamp, int [] img) throws IOException
	{
		// Each 6-bit block header gives a pixel count of 2^(low 3 bits) and a bit width from the
		// next 3 bits. Pixel values are running sums of the decoded offsets.
		int [] bitdecode = new int [] {0, 4, 5, 6, 7, 8, 16, 65};
		outvals[2] = 0;				// zero overload flag
		int minval = 1000000;
		int maxval = 0;
		int s = 0, f = 0;
		JidBitsReader bitr = new JidBitsReader(bis);
		int nelem = nslow * nfast;
		// nsamp keeps every nsamp-th pixel on both axes, and values below 1 mean no sampling.
		if (nsamp < 1) nsamp = 1;
		// Sampling limits are trimmed to whole multiples. For example, nslow 10 with nsamp 3 gives
		// 9.
		int xoff_lim = (nslow / nsamp) * nsamp;
		int yoff_lim = (nfast / nsamp) * nsamp;
		int ipcnt = 0;
		int npcnt = (nslow * nfast) / 100;
		if (progress != null)
		{
			progress.progress(0, 100, ipcnt);
		}
// decode the packed pixel data
		int pixelcount, pixel, offset;
		int next, bits, last_val = 0;
		int count = 0;
		boolean xadd = false;
		int xoff = -1;
		int yoff = -1;
		int ioff = 0;
		int img_off = 0;
		offset = 0;
		int nout_fast = nfast;
		// Output row length is the fast size after transposing orders 5 to 8, divided by nsamp
		// when sampling.
		if (order > 4) nout_fast = nslow;
		int nsm1 = nslow - 1;
		int nfm1 = nfast - 1;
		// Reversal uses the trimmed limits so that kept pixels map onto output cells 0 to n-1. For
		// example, with nfast 10 and nsamp 3, kept ifast 0, 3, 6 become f = 8, 5, 2 under order 2,
		// and 2, 1, 0 after dividing by 3.
		if (nsamp > 1)
		{
			nsm1 = xoff_lim - 1;
			nfm1 = yoff_lim - 1;
			nout_fast = nout_fast / nsamp;
		}
		while (count < nelem)
		{
			next = bitr.readUnsignedField(6);
			pixelcount = 1 << (next & 7);
			bits = bitdecode[(next >> 3) & 7];
// last batch is usually shorter
			if (pixelcount + count > nelem) pixelcount = nelem - count;
			offset = 0;
			for (pixel = 0; pixel < pixelcount; pixel++)
			{
				// A zero-width block repeats the previous value, and min/max are not rechecked for
				// it.
				if (bits > 0)
				{
					offset = bitr.readInt(bits);
					last_val += offset;
					if (last_val > maxval) maxval = last_val;
					if (last_val < minval) minval = last_val;
					// outvals[2] becomes 1 if any decoded value reaches ovld_val, and it is never
					// cleared within a call.
					if (last_val >= ovld_val) outvals[2] = 1;
				}
				if (nsamp > 1)
				{
// this next is for "shrinking" an image which is 2d array (nslow,nfast)
// after unpredict pixel at (ioff/nfast, ioff%nfast)
// s and f are the slow and fast output indexes
					if (ioff%nfast == 0)
					{
						xoff++;
						xadd = false;
						if (xoff%nsamp == 0 && xoff < xoff_lim) xadd = true;
						yoff = -1;
					}
					if (xadd)
					{
						yoff++;
						if ((yoff%nsamp) == 0 && yoff < yoff_lim)
						{
							int islow = ioff / nfast;
							int ifast = ioff % nfast;
// switch for s,f with order and sampling
							switch(order)
							{
							case 1:
								s = islow;
								f = ifast;
								break;
							case 2:
								s = islow;
								f = nfm1 - ifast;
								break;
							case 3:
								s = nsm1 - islow;
								f = ifast;
								break;
							case 4:
								s = nsm1 - islow;
								f = nfm1 - ifast;
								break;
							case 5:
								s = ifast;
								f = islow;
								break;
							case 6:
								s = ifast;
								f = nsm1 - islow;
								break;
							case 7:
								s = nfm1 - ifast;
								f = islow;
								break;
							case 8:
								s = nfm1 - ifast;
								f = nsm1 - islow;
								break;
							}
							s = s / nsamp;
							f = f / nsamp;
							img_off = s * nout_fast + f;
							img[img_off] = last_val;
						}
					}
				}
				else
				{
					// Order 1 keeps the file layout, so the running pixel index is the output
					// index.
					if (order == 1)
					{
						img_off = ioff;
					}
					else
					{
						int islow = ioff / nfast;
						int ifast = ioff % nfast;
// switch for s,f with order
						switch(order)
						{
						case 2:
							s = islow;
							f = nfm1 - ifast;
							break;
						case 3:
							s = nsm1 - islow;
							f = ifast;
							break;
						case 4:
							s = nsm1 - islow;
							f = nfm1 - ifast;
							break;
						case 5:
							s = ifast;
							f = islow;
							break;
						case 6:
							s = ifast;
							f = nsm1 - islow;
							break;
						case 7:
							s = nfm1 - ifast;
							f = islow;
							break;
						case 8:
							s = nfm1 - ifast;
							f = nsm1 - islow;
							break;
						}
						img_off = s * nout_fast + f;
					}
					img[img_off] = last_val;
				}
				ioff++;
				if (progress != null)				// increment progress bar
				{
					if ((ioff%npcnt) == 0)
					{
						ipcnt++;
						progress.progress(1, 100, ipcnt);
					}
				}
			}
			count += pixelcount;
		}
		if (progress != null)				// finish progress bar
		{
			progress.progress(2, 100, 100);
		}
		outvals[0] = minval;
		outvals[1] = maxval;
	}
/** Method to unpack CCP4 packed image version 1 from BufferedInputStream into the array img
/* */
	public static void unpackV1(BufferedInputStream bis, int x, int y, int [] img) throws IOException
	{
		// Rejects sizes that would write past img before any byte is decoded.
		checkPackedSize(x, y, img);
		int valids = 0, spillbits = 0, total = x*y, pixnum, bitnum;
		int window = 0, spill = 0, nextint = 0, pixel = 0;
		int [] bitdecode = new int [] {0, 4, 5, 6, 7, 8, 16, 32};
		int [] setbits = new int [] { 0, 1, 3, 7, 15, 31, 63, 127, 255,
				511, 1023, 2047, 4095, 8191, 16383, 32767, 65535,
				131071, 262143, 524287, 1048575, 2097151,
				4194303, 8388607, 16777215, 33554431,
				67108863, 134217727, 268435455, 536870911, 1073741823, 2147483647, 0xffffffff };
		// Bits are consumed least significant first from a 32-bit window. Each byte read goes into
		// spill and is appended above the valids bits already held.
		for (;;)
		{
			if (pixel >= total) return;
			// A block header needs 6 bits: 3 for the pixel count and 3 for the width index.
			if (valids < 6)
			{
				if (spillbits > 0)
				{
					window |= (spill << valids);
					valids += spillbits;
					spillbits = 0;
				}
				else
				{
					spill = bis.read();
					spillbits = 8;
				}
			}
			else
			{
				// The count is 2^n, from 1 to 128 pixels. All pixels in the block share the bit
				// width from bitdecode.
				pixnum = 1 << (window&setbits[3]);				
				window = window >>> 3;
				bitnum = bitdecode[window&setbits[3]];
				window = window >>> 3;
				valids -= 6;
				while (pixnum >0 && pixel < total)
				{ /* starts at 1st pixel */
					if (valids < bitnum)		/* check for enough valid bits */
					{
						if (spillbits > 0)
						{
							window |= (spill << valids);
							// If the whole spill byte does not fit in the 32-bit window, only
							// 32-valids of its bits are taken and the rest stay in spill. For
							// example, valids 28 takes 4 bits and keeps 4.
							if ((32 - valids) > spillbits)
							{
								valids += spillbits;
								spillbits = 0;
							}
							else
							{
								int usedbits = 32 - valids;
								spill = spill >> usedbits;
								spillbits -= usedbits;
								valids = 32;
							}
						}
						else
						{
							spill = bis.read();
							spillbits = 8;
						}
					}
					else
					{
						pixnum--;
						if (bitnum == 0)
						{
							nextint = 0;
						}
						else
						{
							nextint = window&setbits[bitnum];
							valids -= bitnum;
							window = (bitnum < 32) ? window >>> bitnum : 0;
							// Sign-extends the field. For example, a 4-bit field of 14 (binary
							// 1110) becomes -2.
							if ((nextint&(1 << (bitnum-1))) != 0) nextint |= ~setbits[bitnum]; 
						}
						// Pixels after the first row-plus-one add the rounded mean of the left,
						// upper-left, upper and upper-right neighbours. The test pixel > x keeps
						// pixel-x-1 at 0 or above.
						if (pixel > x)
						{
							img[pixel] = nextint +
									(img[pixel-1] + img[pixel-x+1] +
									img[pixel-x] + img[pixel-x-1] + 2)/4;
							pixel++;
						}
						else if (pixel != 0)
						{
							// Pixels 1 to x, which is the first row plus the first pixel of the
							// second row, predict from the left neighbour only.
							img[pixel] = img[pixel-1] + nextint;
							pixel++;
						}
						else img[pixel++] = nextint;
					}
				}
			}
		}
	}
/** Method to unpack CCP4 packed image version 2 from BufferedInputStream into the array img.
 * x is fast size, y is slow size
/* */
	public static void unpackV2(BufferedInputStream bis, int x, int y, int [] img) throws IOException
	{
		checkPackedSize(x, y, img);
		int valids = 0, spillbits = 0, total = x*y, pixnum, bitnum;
		int window = 0, spill = 0, nextint = 0, pixel = 0;
		int [] bitdecode = new int [] {0, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 32};
		int [] setbits = new int [] { 0, 1, 3, 7, 15, 31, 63, 127, 255,
				511, 1023, 2047, 4095, 8191, 16383, 32767, 65535,
				131071, 262143, 524287, 1048575, 2097151,
				4194303, 8388607, 16777215, 33554431,
				67108863, 134217727, 268435455, 536870911, 1073741823, 2147483647, 0xffffffff };
		for (;;)
		{
			if (pixel >= total) return;
			// A version 2 block header takes 7 bits: 3 for the pixel count and 4 for a width index
			// into 16 entries.
			if (valids < 7)
			{
				if (spillbits > 0)
				{
					window |= (spill << valids);
					valids += spillbits;
					spillbits = 0;
				}
				else
				{
					spill = bis.read();
					spillbits = 8;
				}
			}
			else
			{
				pixnum = 1 << (window&setbits[3]);				
				window = window >>> 3;
				bitnum = bitdecode[window&setbits[4]];
				window = window >>> 4;
				valids -= 7;
				while (pixnum >0 && pixel < total)
				{ /* starts at 1st pixel */
					if (valids < bitnum)		/* check for enough valid bits */
					{
						if (spillbits > 0)
						{
							window |= (spill << valids);
							if ((32 - valids) > spillbits)
							{
								valids += spillbits;
								spillbits = 0;
							}
							else
							{
								int usedbits = 32 - valids;
								spill = spill >> usedbits;
								spillbits -= usedbits;
								valids = 32;
							}
						}
						else
						{
							spill = bis.read();
							spillbits = 8;
						}
					}
					else
					{
						pixnum--;
						if (bitnum == 0)
						{
							nextint = 0;
						}
						else
						{
							nextint = window&setbits[bitnum];
							valids -= bitnum;
							window = (bitnum < 32) ? window >>> bitnum : 0;
							if ((nextint&(1 << (bitnum-1))) != 0) nextint |= ~setbits[bitnum]; 
						}
						// Same neighbour predictor as version 1, with x as the fast size.
						if (pixel > x)
						{
							img[pixel] = nextint +
									(img[pixel-1] + img[pixel-x+1] +
									img[pixel-x] + img[pixel-x-1] + 2)/4;
							pixel++;
						}
						else if (pixel != 0)
						{
							img[pixel] = img[pixel-1] + nextint;
							pixel++;
						}
						else img[pixel++] = nextint;
					}
				}
			}
		}
	}
/** Private method to check that packed image dimensions fit into the array img
/* */
	private static void checkPackedSize(int x, int y, int [] img) throws IOException
	{
		// The product is taken in long so large sizes cannot wrap. For example, 70000 by 70000
		// wraps to 605032704 as an int but is about 4.9e9 as a long.
		if (x < 0 || y < 0 || img == null || (long) x * (long) y > img.length)
		{
			throw new IOException("Packed image dimensions " + x + " x " + y + " do not fit image array");
		}
	}
/** Private internal static method to do the calculation of the image background array.
 * On input the img array contains the image data and the img_bg array must
 * already exist to receive the background image.
 * The background image is determined using a median search for the required percent
 * background pixels in the box, so the percent value is a nominal one only.
 * For speed a fixed array of 2048 counters is used; values above 1023 are counted
 * in bins of 64.
 * Returns 0 on success and 2 if the box is too big for the image.
/* */
	private static int img_bgcalc(Object img, int type, int ns_rasts, int nf_rasts,
			int ncmp, int npbox, int percent, int null_pixel, Object img_bg, JidProgressHandler progress)
	{
		// Each background pixel is the mean of the lowest nbgmin non-zero samples in an npbox by
		// npbox box. The box takes one sample per ncmp by ncmp tile, and it slides one tile at a
		// time, so each step updates a running histogram instead of rescanning the box.
		int i;
		int count[] = new int[2048];			// array for counting values for pbox
		int down = 1;
		int up = 2;
		int right = 3;
		JidBoolean overflow = new JidBoolean(false);
		int nf_off = nf_rasts;					// actual fast image size (nf_rasts may be changed to read out only full tiles)
		for (i = 0; i < 2048; i++) count[i] = 0;
		int nbgmin = npbox * npbox * percent / 100;
		int ipx, ks, kf, ip, jp, j;
		// Trims both sizes to whole tiles, while nf_off keeps the real row stride. For example,
		// nf_rasts 1001 with ncmp 4 becomes 1000, so nf_bg is 250 and the last image column is
		// never sampled.
		nf_rasts = ncmp * (nf_rasts / ncmp);
		ns_rasts = ncmp * (ns_rasts / ncmp);
		int nf_bg = nf_rasts / ncmp;
		int ns_bg = ns_rasts / ncmp;
		// Type 0 does no sampling at all. It needs an int[] img_bg, which it fills with the RGB
		// value of Color.black.
		if (type == 0)						// special case of zero pixel image
		{
			int irgb_black = Color.black.getRGB();
			int [] int_bgdata = (int []) img_bg;
			for (i = 0; i < nf_bg * ns_bg; i++) int_bgdata[i] = irgb_black;
			return 0;
		}
		// The box must fit inside the compressed image on both axes, otherwise the method returns
		// 2 and leaves img_bg untouched.
		if (npbox > (nf_rasts/ncmp) || npbox > (ns_rasts/ncmp)) return 2;
	// initialize partial background offset indexes
		int offset = npbox / 2;
		int max_f = (nf_rasts / ncmp) - npbox;		// maximum image index vals
		int max_s = (ns_rasts / ncmp) - npbox;
		int min_foff = offset;						// minimum image pixel index vals for valid
// background calculation
		int max_foff = (nf_rasts / ncmp) + min_foff - npbox;	// maximum image pixel index vals
		int min_soff = offset;						// for valid background calculation
		int max_soff = (ns_rasts / ncmp) + min_soff - npbox;
		// Index of the centre pixel of the first tile, which is the pixel sampled for each tile.
		// For example, ncmp 4 with nf_off 1000 gives 2*1000+2 = 2002.
		int offset1 = ncmp/2 * nf_off + ncmp/2;
		// Distance from a box's top sample row to the row just below the box. For example, npbox
		// 5, ncmp 4 and nf_off 1000 give 20000.
		int offset2 = npbox * ncmp * nf_off;
// initialize variables
		int nbpix = 2;							// size of required variable
		byte [] byte_data = null;
		byte [] byte_bgdata = null;
		short [] short_data = null;
		short [] short_bgdata = null;
		int [] int_data = null;
		int [] int_bgdata = null;
		int intens = 0;
		int ii = 0;
		if (type == 1)							// byte data
		{
			byte_data = (byte[]) img;
			byte_bgdata = (byte[]) img_bg;
			nbpix = 1;
		}
		else if (type == 3)						// integer data
		{
			int_data = (int[]) img;		
			int_bgdata = (int[]) img_bg;
			nbpix = 4;
		}
		else									// short data
		{
			short_data = (short[]) img;		
			short_bgdata = (short[]) img_bg;
			nbpix = 2;
		}
// set up compression selection (if necessary) for image
		int unsq = 0;
		int sqsh = 0;
		int ktype = type;
		if (ktype == 2)
		{
			unsq = 1; sqsh = 1;
		}
		if (ktype > 4) ktype = 4;
		if (ktype == 4)
		{
			switch(type)
			{
				case 4:
					unsq = 2; sqsh = 2;
					break;
				case 5:
					unsq = 3; sqsh = 3;
					break;
				case 6:
					unsq = 4; sqsh = 4;
					break;
				case 7:
					unsq = 5; sqsh = 5;
					break;
			}
		}
// Initialize and set up progress bar (if necessary)
		if (progress != null)
		{
			progress.progress (0, max_f, 1);
		}
// do first background pixel
		int k;
		int nl,nc,ni,intens_tot,ne;
		int iii;
		k = offset1;
		for (i = 0; i < npbox; i++)
		{
			j = k;
			for (int l = 0; l < npbox; l++)
			{
				switch (nbpix)
				{
					case 1:
						ii = byte_data[j];
						if(ii < 0) ii+= 256;
						j += ncmp;
						break;
					case 2:
						ii = unsquash (unsq, short_data[j]);
						j += ncmp;
						break;
					case 4:
						ii = int_data[j];
						j += ncmp;
						break;
				}
				// Null pixels are counted as zero, and zeros are left out of the background
				// estimate.
				if (ii == null_pixel) ii = 0;
				if (ii > 1023)
				{
// count values above 1023 in bins of 64 from index 1024, limited to 2047
					int jj = 1024 + ((ii - 1024 + 32)>>6);
					if (jj > 2047) jj = 2047;
					count[jj]++;
				}
				else
				{
					count[ii]++;
				}
			}
			k += ncmp * nf_off;
		}
// Find nbgmin'th value
		nbgmin = (npbox*npbox-count[0]) * percent / 100;
		ni = 0;
		intens_tot = 0;
		i = 1;								// don't count zeros
		nl = i;
		// After this loop, ni and intens_tot hold the count and sum of all samples in bins 1 to
		// nl. Every later update keeps that rule.
		while (i < 2048)
		{
			ni += count[i];
			if (i > 1023)
			{
// counts in the wide bins starting at 1024
// bin value chosen is actually mean for this bin => adjust by +32
				intens_tot += count[i] * (1024+((i-1024)<<6));
			}
			else
			{
				intens_tot += count[i] * i;
			}
			if (ni >= nbgmin) break;
			i++;
			nl++;
		}
// store nbgmin'th value, taking away the excess at bin nl as for the later boxes
		ne = ni - nbgmin;
		iii = (nl > 1023) ? (1024 + ((nl - 1024)<<6)) : nl;
		ipx = offset * nf_bg + offset;
		switch (nbpix)
		{
			case 1:
				// A stored byte is signed, so 200 is kept as -56, and readers add 256 back.
				intens = (nbgmin != 0) ? ((intens_tot - ne * iii) / nbgmin) : 0;
				if(intens > 127) intens -= 256;
				byte_bgdata[ipx] = (byte)intens;
				break;
			case 2:
				intens = (nbgmin != 0) ? ((intens_tot - ne * iii) / nbgmin) : 0;
				short_bgdata[ipx] = squash (sqsh, intens, overflow);
				break;
			case 4:
				int_bgdata[ipx]= (nbgmin != 0) ? ((intens_tot - ne * iii) / nbgmin) : 0;
				break;
		}
		ipx += nf_bg;

// work down left hand side, then snake up and down across the image
		kf = 0;
		ks = 1;								// pixel image slow index (start 1 down)
		ip = offset1;
		jp = offset1 + offset2;
		// The box moves down the left column, steps right at the bottom, moves up the next column,
		// steps right at the top, and so on. ipx follows the box centre in img_bg.
		int nxt = down;												// next direction
		while (true)
		{
			// On each move ip walks the line of samples leaving the box and jp walks the line
			// entering it. That is a row when moving up or down, and a column (stepping by
			// ncmp*nf_off) when moving right.
			for (i = 0; i < npbox; i++)
			{
				if (nxt != right)
				{
					switch (nbpix)
					{
						case 1:
							ii = byte_data[ip];
							if(ii < 0) ii += 256;
							ip += ncmp;
							break;
						case 2:
							ii = unsquash (unsq, short_data[ip]);
							ip += ncmp;
							break;
						case 4:
							ii = int_data[ip];
							ip += ncmp;
							break;
					}
// remove old value from list
					if (ii == null_pixel) ii = 0;
					if (ii > 1023)
					{
						iii = (ii - 1024 + 32)>>6;			// iii is offset from first bin start
						int jj = 1024 + iii;
						if (jj > 2047) jj = 2047;
						count[jj]--;
						// Only samples at or below nl are part of ni and intens_tot, so a sample
						// above nl changes only its bin count.
						if(jj <= nl)				// subtract old minimum
						{
							intens_tot -= 1024 + ((jj - 1024)<<6);		// remember bin value is adjusted by +32
							ni--;
						}
					}
					else
					{
						count[ii]--;
						if(ii <= nl)				// subtract old minimum
						{
							intens_tot -= ii;
							ni--;
						}
						// Zeros were never counted in ni or intens_tot, so this undoes the
						// decrement just made above. The net change for a zero is count[0] alone.
						if(ii <= nl && ii == 0)		// adjust zeros for nbgmin closer to zero
						{
							intens_tot += ii;
							ni++;
						}
					}
// insert new value
					switch (nbpix)
					{
						case 1:
							ii = byte_data[jp];
							if(ii < 0) ii += 256;
							jp += ncmp;
							break;
						case 2:
							ii = unsquash (unsq, short_data[jp]);
							jp += ncmp;
							break;
						case 4:
							ii = int_data[jp];
							jp += ncmp;
							break;
					}
					if (ii == null_pixel) ii = 0;
					if (ii > 1023)
					{
						iii = (ii - 1024 + 32)>>6;
						int jj = 1024 + iii;
						if (jj > 2047) jj = 2047;
						count[jj]++;
						if(jj <= nl)				// add old minimum
						{
							intens_tot += 1024 + ((jj - 1024)<<6);		// remember bin value is adjusted by +32
							ni++;
						}
					}
					else
					{
						count[ii]++;
						if(ii <= nl)				// add old minimum
						{
							intens_tot += ii;
							ni++;
						}
						// Same undo for an entering zero: ni stays unchanged.
						if(ii <= nl && ii == 0)		// adjust zeros for nbgmin closer to zero
						{
							intens_tot -= ii;
							ni--;
						}
					}
				}
				else					// move right - shift in new right hand line
				{
					switch (nbpix)
					{
						case 1:
							ii = byte_data[ip];
							if(ii < 0) ii += 256;
							ip += ncmp * nf_off;
							break;
						case 2:
							ii = unsquash (unsq, short_data[ip]);
							ip += ncmp * nf_off;
							break;
						case 4:
							ii = int_data[ip];
							ip += ncmp * nf_off;
							break;
					}
// remove old value from list
					if (ii == null_pixel) ii = 0;
					if (ii > 1023)
					{
						iii = (ii - 1024 + 32)>>6;
						int jj = 1024 + iii;
						if (jj > 2047) jj = 2047;
						count[jj]--;
						if(jj <= nl)			// subtract old minimum
						{
							intens_tot -= 1024 + ((jj - 1024)<<6);		// remember bin value is adjusted by +32
							ni--;
						}
					}
					else
					{
						count[ii]--;
						if(ii <= nl)			// subtract old minimum
						{
							intens_tot -= ii;
							ni--;
						}
						if(ii <= nl && ii == 0)	// adjust zeros for nbgmin closer to zero
						{
							intens_tot += ii;
							ni++;
						}
					}

// insert new value
					switch (nbpix)
					{
						case 1:
							ii = byte_data[jp];
							if(ii < 0) ii += 256;
							jp += ncmp * nf_off;
							break;
						case 2:
							ii = unsquash (unsq, short_data[jp]);
							jp += ncmp * nf_off;
							break;
						case 4:
							ii = int_data[jp];
							jp += ncmp * nf_off;
							break;
					}
					if (ii == null_pixel) ii = 0;
					if (ii > 1023)
					{
						iii = (ii - 1024 + 32)>>6;
						int jj = 1024 + iii;
						if (jj > 2047) jj = 2047;
						count[jj]++;
						if(jj <= nl)			// add old minimum
						{
							intens_tot += 1024 + ((jj - 1024)<<6);		// remember bin value is adjusted by +32
							ni++;
						}
					}
					else
					{
						count[ii]++;
						if(ii <= nl)			// add old minimum
						{
							intens_tot += ii;
							ni++;
						}
						if(ii <= nl && ii == 0)	// adjust zeros for nbgmin closer to zero
						{
							intens_tot -= ii;
							ni--;
						}
					}
				}
			}

// adjust number in nbgmin window to exactly nbgmin
			nbgmin = (npbox*npbox-count[0]) * percent / 100;
			// nbgmin is recomputed because the zero count changes as the box moves. nl is then
			// lowered while whole bins can be dropped, or raised until ni reaches nbgmin.
			if (ni >= nbgmin)
			{
// remove extra numbers
				nc = count[nl];
				while (ni - nc >= nbgmin)
				{
					if (nl > 1023)
					{
						intens_tot -= nc * (1024 + ((nl - 1024)<<6));		// remember bin value is adjusted by +32
					}
					else
					{
						intens_tot -= nc * nl;
					}
					ni -= nc;
					nl--;
					nc = count[nl];
				}
			}
			else
			{
// add missing numbers
				while (ni < nbgmin)
				{
					// percent must stay within 0 to 100. Above 100, nbgmin can exceed the non-zero
					// samples and nl walks past bin 2047.
					nl++;
					nc = count[nl];
					ni += nc;
					if (nl > 1023)
					{
						intens_tot += nc * (1024 + ((nl - 1024)<<6));
					}
					else
					{
						intens_tot += nc * nl;
					}
				}
			}
			// ne samples at bin nl are beyond the nbgmin wanted, so their value is subtracted from
			// the sum before dividing.
			ne = ni - nbgmin;			// excess numbers at count value nl
//
// now save new value in array

			if (nl > 1023)
			{
				switch (nbpix)
				{
					case 1:
						intens = (nbgmin != 0) ? ((intens_tot - ne * (1024 + (((nl - 1024)<<6)))) / nbgmin) : 0;
						if(intens > 127) intens -= 256;
						byte_bgdata[ipx] = (byte)intens;
						break;
					case 2:
						intens = (nbgmin != 0) ? ((intens_tot - ne * (1024 + (((nl - 1024)<<6)))) / nbgmin) : 0;
						short_bgdata[ipx] = squash (sqsh, intens, overflow);
						break;
					case 4:
						int_bgdata[ipx] = (nbgmin != 0) ? ((intens_tot - ne * (1024 + (((nl - 1024)<<6)))) / nbgmin) : 0;
						break;
				}
			}
			else
			{
				switch (nbpix)
				{
					case 1:
						// For example, nl 10, ni 13 and nbgmin 11 give ne 2, so the result is
						// (intens_tot - 20) / 11.
						intens = (nbgmin != 0) ? ((intens_tot - ne * nl) / nbgmin) : 0;
						if(intens > 127) intens -= 256;
						byte_bgdata[ipx] = (byte)intens;
						break;
					case 2:
						intens = (nbgmin != 0) ? ((intens_tot - ne * nl) / nbgmin) : 0;
						short_bgdata[ipx] = squash (sqsh, intens, overflow);
						break;
					case 4:
						int_bgdata[ipx] = (nbgmin != 0) ? ((intens_tot - ne * nl) / nbgmin) : 0;
						break;
				}
			}
//
// If nxt is down we have just moved down, if up we have just moved up, and
// if right we have just moved right and must decide which way to work next
//
			if (nxt == down)
			{
				// ks and kf are the box's top-left corner in background pixels.
				if (ks < max_s)											// if not at bottom
				{
					ip = offset1 + ks * ncmp * nf_off + kf * ncmp;		// set for slow index ks
					jp = ip + offset2;
					ipx += nf_bg;
					ks++;												// increment image slow index
				}
				else													// if at bottom
				{
					// At the bottom of the last column the whole core has been computed.
					if (kf >= max_f) break;								// all done bottom right corner
					nxt = right;
					ip = offset1 + ks * ncmp * nf_off + kf * ncmp;		// set for slow index ks
					// Stepping right drops column kf and adds column kf+npbox, both walked
					// downward from row ks.
					jp = ip + npbox * ncmp;
					ipx += 1;
					kf++;
				}												// image fast index kf (loop up to max_f)
			}
			else if (nxt == up)	
			{
				if (ks > 0)												// if not at top
				{
					ks--;
					jp = offset1 + ks * ncmp * nf_off + kf * ncmp;		// set for slow index ks
					ip = jp + offset2;
					ipx -= nf_bg;
				}													// image slow index
				else													// if at top
				{
					if (kf >= max_f) break;								// all done top right corner
					nxt = right;
					ip = offset1 + kf * ncmp;
					jp = ip + npbox * ncmp;
					ipx += 1;
					kf++;
					// Progress is reported only at the top turn, so it advances every second
					// column.
					if (progress != null)
					{
						progress.progress (1, max_f, kf);
					}
				}												// image fast index kf (loop up to max_f)
			}
			else
			{
				// After a step right, the box goes down if it is on the top row, otherwise it goes
				// up.
				if (ks == 0)
				{
					nxt = down;
					ip = offset1 + kf * ncmp;		// set for slow index ks
					jp = ip + offset2;
					ipx += nf_bg;
					ks = 1;
				}
				else
				{
					nxt = up;
					ks--;
					jp = offset1 + ks * ncmp * nf_off + kf * ncmp;		// set for slow index ks
					ip = jp + offset2;
					ipx -= nf_bg;
				}
			}
		}													// end while loop
//
// Now that the core background image is calculated, fill in edges with closest value
//
		for (ks = 0; ks < ns_rasts / ncmp; ks++)
		{
			ip = ks * nf_bg;
			// Columns left of min_foff copy the nearest computed value. Rows outside
			// min_soff..max_soff clamp to the corner values.
			for (kf = 0; kf < min_foff; kf++)		// min fast rasters set to value on left edge
			{
				if (ks < min_soff) { jp = min_soff * nf_bg + min_foff; }
				else if (ks > max_soff) { jp = max_soff * nf_bg + min_foff; }
				else { jp = ks * nf_bg + min_foff; }
				switch (nbpix)
				{
				case 1:
					byte_bgdata[ip] = byte_bgdata[jp];
					break;
				case 2:
					short_bgdata[ip] = short_bgdata[jp];
					break;
				case 4:
					int_bgdata[ip] = int_bgdata[jp];
					break;
				}
				ip++;
			}
			// Columns right of max_foff copy the last computed column, with the same clamping of
			// rows.
			ip = ks * nf_bg + max_foff + 1;
			for (kf = max_foff + 1; kf < nf_rasts / ncmp; kf++)			// max fast rasters set to value on right edge
			{
				if (ks < min_soff) { jp = min_soff * nf_bg + max_foff; }
				else if (ks > max_soff) { jp = max_soff * nf_bg + max_foff; }
				else { jp = ks * nf_bg + max_foff; }
				switch (nbpix)
				{
				case 1:
					byte_bgdata[ip] = byte_bgdata[jp];
					break;
				case 2:
					short_bgdata[ip] = short_bgdata[jp];
					break;
				case 4:
					int_bgdata[ip] = int_bgdata[jp];
					break;
				}
				ip++;
			}
		}
		// The top rows copy the first computed row, only within the computed columns; the corners
		// were set by the column pass.
		for (ks = 0; ks < min_soff; ks++)			// top rows set to value on top row
		{
			ip = ks * nf_bg + min_foff;
			jp = min_soff * nf_bg + min_foff;
			for (kf = min_foff; kf <= max_foff; kf++)
			{
				switch (nbpix)
				{
				case 1:
					byte_bgdata[ip++] = byte_bgdata[jp++];
					break;
				case 2:
					short_bgdata[ip++] = short_bgdata[jp++];
					break;
				case 4:
					int_bgdata[ip++] = int_bgdata[jp++];
					break;
				}
			}
		}
		// The bottom rows copy the last computed row in the same way.
		for (ks = max_soff + 1; ks < ns_rasts / ncmp; ks++)			// bottom rows set to value on bottom row
		{
			ip = ks * nf_bg + min_foff;
			jp = max_soff * nf_bg + min_foff;
			for (kf = min_foff; kf <= max_foff; kf++)	
			{
				switch (nbpix)
				{
				case 1:
					byte_bgdata[ip++] = byte_bgdata[jp++];
					break;
				case 2:
					short_bgdata[ip++] = short_bgdata[jp++];
					break;
				case 4:
					int_bgdata[ip++] = int_bgdata[jp++];
					break;
				}
			}
		}
		if (progress != null)
		{
			progress.progress (2, max_f, max_f);
		}
		return 0;
	}
}
