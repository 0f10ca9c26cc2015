package MelreNix;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

//**********************************************************************
// Interface that all image file header readers for XMLAiView should 
// implement
//**********************************************************************
public interface MelreNixHeaderReader {

 // Note that any implementation of this should NOT throw an exception
 // if the compressed data are corrupted, since it is possible that
 // some information, such as detector distance and wavelength, may still 
 // be correct.
 MelreNixHeader readImageHeader(String filename) throws MalformedURLException, FileNotFoundException, IOException;
 
}
