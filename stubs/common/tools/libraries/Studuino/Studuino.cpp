// Stand-in for the Studuino library, which no registry serves. Nothing in this project calls it: Main.prebuildStuduinoLibrary() only compiles it to build/Studuino/Studuino.cpp.o.
#include "libdefine.h"
