// Stand-in for the MMA8653 accelerometer library, which no registry serves. Nothing in this project calls it: it only has to compile to build/MMA8653/MMA8653.cpp.o.
