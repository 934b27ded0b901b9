// Example sketch, as the desktop tool writes it before it sends RUN: blinks the LED on pin 13.
#include "Arduino.h"

void setup()
{
	pinMode(13, OUTPUT);
}

void loop()
{
	digitalWrite(13, HIGH);
	delay(500);
	digitalWrite(13, LOW);
	delay(500);
}
