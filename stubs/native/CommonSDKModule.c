/* Stand-in for the inspector's libCommonSDKModule (not served): nothing is called in it, so it
 * only has to be there to load. */
int common_sdk_module_stand_in;
