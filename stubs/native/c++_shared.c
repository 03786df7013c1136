/* Stand-in for the C++ runtime library libc++_shared that the network inspector loads first
 * (not served): the inspector stand-in needs nothing from it, so it only has to be there. */
int cxx_shared_stand_in;
