/* Stand-in for the MSA identifier SDK's native library libmsaoaidsec (not served): the SDK's
 * Java stand-in does the work, so the library only has to be there to load. */
int msaoaidsec_stand_in;
