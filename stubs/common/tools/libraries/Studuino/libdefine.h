// Stand-in for the Studuino library's definitions header (BuildConst.LibStuduinoHeader), which no registry serves. It defines nothing.
