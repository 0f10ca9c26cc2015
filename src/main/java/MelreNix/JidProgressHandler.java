package MelreNix;

//**********************************************************************
// Interface for progress reports from long image operations
//**********************************************************************
public interface JidProgressHandler {

 // ip 0: the operation starts, with n steps to do (ir 0)
 // ip 1: step ir of n is done
 // ip 2: the operation ends, at step ir of n
 void progress(int ip, int n, int ir);

}
