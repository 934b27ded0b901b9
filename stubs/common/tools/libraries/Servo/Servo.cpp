// Stand-in for the Servo library, which no registry serves. Nothing in this project calls it: it only has to compile to build/Servo/Servo.cpp.o.
