/*
 * Runs a command server on the loopback address that compiles a user's board program with the AVR
 * toolchain and writes it to a board through avrdude, or writes fixed calibration and test images
 * from the etc folder. main binds the first free local port from 49212 upward, saves that port
 * number to a file, prebuilds the library once, then serves one client at a time and maps each
 * text command to a build, a transfer or a port-name reply. Build and transfer steps run external
 * tools one after another and report failure through the static ErrorNumber, which the reply
 * writers then send. Every reply line is ASCII and ends in CRLF.
 */
package boardmanager;

import constants.BuildConst;
import constants.BuildConst10x;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Main {
	
	/**
	 * Picks each tool path. A name containing "Windows" appends ".exe", one containing "Linux"
	 * swaps in fixed /usr/share/arduino paths, and any other OS uses the BuildConst path as it is.
	 */
	private static final String osName=System.getProperty("os.name");
	//キャリブレーション用ファイル
	private static final String CalibModeFile = "ar.cpp.hex"; 
	//テスト用ファイル
	private static final String TestModeFile = "ar.cpp.hex"; 
	//テスト用ファイルA(加速度センサ)
	private static final String TestModeFileA = "ar.cpp.hex_ACC"; 
	//テスト用ファイルG(ジャイロ)
	private static final String TestModeFileG = "ar.cpp.hex_GYRO"; 
	//テスト用ファイルC(カラー)
	private static final String TestModeFileC = "ar.cpp.hex_COLOR"; 
	//テスト用ファイルI(赤外線リモコン)
	private static final String TestModeFileI = "ar.cpp.hex_IRREMOTE"; 
	//テスト用ファイル場所
	private static final String TestModePath = "."+File.separator+"etc"+File.separator;
	//プログラム最大バイト数
	private static final int MAXPROGRAMSIZE = 15872;
	//ビルドの返答 失敗
	private static final int BuildError = 0;
	//ビルドの返答 成功
	private static final int BuildSuccess = 1;
	//ビルドの返答　フラッシュオーバーフロー
	private static final int BuildFlashOverflow = 2;   
	//ポート番号格納ファイル
	static String portNumber = "portNumber.info";
	//エラー種類
	static int ErrorNumber;

	//サーバソケットにクライアントが接続されるまで、動かない
	//接続されると、クライアントの指令に従い、プログラムのTransfer、Calibration, Testを行う
	//完了するとき、ソケットを閉じる
    public static void main( String[] args ) throws IOException
    {
        int port;
    	System.out.println(osName);
    	String host="127.0.0.1"; //localhost
    	InetAddress localAddr = InetAddress.getByName(host);
    	//コネクター 
    	ServerSocket servSock = null;
		//localhostで使用可能なポート
		for (port = 49212 ;port < 65535 ;port++ ) {
	    	try {
	    		// A backlog of 0 makes ServerSocket use its default queue length.
	    		servSock = new ServerSocket(port, 0, localAddr);
	    		break;
	    	}
	    	catch (IOException e){
	    		continue;
	    	}
	    }
        System.out.println(port);
        //port番号をファイルに書く
	    DataOutputStream dos =  new DataOutputStream(new FileOutputStream(new File(portNumber)));
	    // The port is written with writeInt as four big-endian bytes, not as text, so whatever
	    // reads portNumber.info must decode a binary int. The file is overwritten on each start.
	    dos.writeInt(port);
	    dos.close();
	    int recvMsgSize;
        byte[] receiveBuf = new byte[256];
        String data =null ;
        //クライアントが通信切断する
        boolean clientFinish = false;
        // Runs once, before any client connects. buildUserProgram resets ErrorNumber to 0, so a
        // code left here is replaced on the first RUN.
        prebuildStuduinoLibrary();
    	do{
            System.out.println("Waiting for a connection... ");
            //接続まで処理中断する
            Socket clntSock = servSock.accept(); 
            SocketAddress clientAddress = clntSock.getRemoteSocketAddress();
            System.out.println("Connected!：" + clientAddress);
        	data = null;
            InputStream in = clntSock.getInputStream();
            OutputStream out = clntSock.getOutputStream();
    		// An IOException on this connection ends it without a reply. The socket is still
    		// closed below, and the server goes back to accept.
    		try{
    			//通信終了までループする
    			while (true)
    			{
    				//受信データなし、またはストリーム終端
    				if ((recvMsgSize = in.read(receiveBuf, 0, receiveBuf.length)) <= 0){
    					break;
    				}
    				// Each read is decoded as one whole command, with CR and LF removed, so
    				// "RUN\r\n" matches "RUN". A read holding two commands, or only part of one,
    				// matches nothing and gets no reply.
    				data = new String(receiveBuf,0,recvMsgSize,"ASCII");
    				System.out.println("Received: "+data);
    				data = data.replace("\r", "");
    				data = data.replace("\n", "");
    				// Matching is exact and case-sensitive. Text that matches no command is
    				// ignored.
    				if (data.equals("CALIB"))
    				{
    					// CALIB and TEST both write the same image file, since CalibModeFile and
    					// TestModeFile are equal.
    					transferBoardSide(out, TestModePath + CalibModeFile);
    				}
    				if (data.equals("RUN")){
    					makeAndTransferProgram(out);
    				}
    				if (data.equals("RESET"))
    				{
    					sendPortName(out);
    				}
    				if (data.equals("TEST"))
    				{
    					transferBoardSide(out, TestModePath + TestModeFile);
    				}
    				if (data.equals("TESTA"))
    				{
    					transferBoardSide(out, TestModePath + TestModeFileA);
    				}
    				if (data.equals("TESTG"))
    				{
    					transferBoardSide(out, TestModePath + TestModeFileG);
    				}
    				if (data.equals("TESTC"))
    				{
    					transferBoardSide(out, TestModePath + TestModeFileC);
    				}
    				if (data.equals("TESTI"))
    				{
    					transferBoardSide(out, TestModePath + TestModeFileI);
    				}
    				//クライアントからの通信切断
    				if(data.equals("BREAK")){
    					// BREAK closes only this client's socket. clientFinish stays false, so the
    					// server keeps running.
    					break;
    				}
    				// FINISH is the only command that sets clientFinish. After the ACK the outer
    				// loop ends and the server socket is closed.
    				if(data.equals("FINISH")){
    					String ack = "ACK\r\n";
    					byte[] msg = ack.getBytes("ASCII");
    					out.write(msg, 0, msg.length);
    					System.out.println("Sent: "+ack);
    					clientFinish = true;
    					break;
    				}
    			}
    		}catch(IOException e){
    		}
    		//通信切断
        	clntSock.close();
    	}while(clientFinish != true);
        //serverの終了
    	servSock.close();
    }
    
    //ユーザーのプログラムをビルドして、Arduinoに転送する
    //結果をソケットに送る
    static void makeAndTransferProgram(OutputStream stream)
    {
    	System.out.println(osName);
    	System.out.println(File.separator);
    	//ユーザーのビルド
    	int ret = buildUserProgram();
    	// BuildFlashOverflow (2) is not BuildSuccess, so an oversized program also goes to
    	// sendErrorMessage, carrying ErrorNumber 8.
    	if(ret == BuildSuccess){
    		//ビルドしたhexファイルをArduinoに転送
    		boolean isTransferred = transferUserProgram(BuildConst.ArduinoSystemPath + BuildConst.USER_PROGRAM);
    		//データ転送できた場合、成功データをデータ転送に送る
    		if(isTransferred)
    		{
    			// The port name is read from PortManager only after avrdude has succeeded.
    			PortManager port = PortManager.getInstance();
    			try {
    				String data = port.getPortName()+";"+"\r\n";
    				byte[] msg = data.getBytes("ASCII");
    				stream.write(msg, 0, msg.length);
    				// The count is the byte length of the whole port-name line, including ";\r\n".
    				// A four-character name gives 7, sent as "7;\r\n".
    				data = String.valueOf(msg.length)+";"+"\r\n";
    				msg = data.getBytes("ASCII");
    				stream.write(msg,0,msg.length);
    				data = "FINISH" + "\r\n";
    				msg = data.getBytes("ASCII");
    				stream.write(msg, 0, msg.length);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		//データ転送できなかった場合、エラーデータをデータ転送に送る
    		else
    		{
    			try {
    				// Writes the same three lines as sendErrorMessage, with the ErrorNumber that
    				// transferUserProgram left.
    				String data = "ERR"+";"+"\r\n";
    				byte[] msg = data.getBytes("ASCII");
    				stream.write(msg, 0, msg.length);
    				data =  String.valueOf(ErrorNumber)+";"+"\r\n";
    				msg = data.getBytes("ASCII");
    				stream.write(msg, 0, msg.length);
    				data = "FINISH" +"\r\n";
    				msg = data.getBytes("ASCII");
    				stream.write(msg, 0, msg.length);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
     	}
    	else
    	{
    		sendErrorMessage(stream);
    	}
    }
    
    //データ転送にエラーデータを送る
    public static void sendErrorMessage(OutputStream stream){
		// This method only reads ErrorNumber, so the step that failed must already have set it.
		// The client gets "ERR;", then the code followed by ";", then "FINISH".
		try {
			String data = "ERR;\r\n";
			byte[] msg = data.getBytes("ASCII");
			stream.write(msg, 0, msg.length);
			data =  String.valueOf(ErrorNumber) + ";\r\n";
			msg =  data.getBytes("ASCII");
			stream.write(msg, 0 , msg.length);
			data = "FINISH\r\n";
			msg = data.getBytes("ASCII");
			stream.write(msg, 0, msg.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    //Studuinoライブラリのソースコードをビルドする
    public static int prebuildStuduinoLibrary(){
		try{
			String arg = null;
			String exe = null;
			String line;
			List<String> commands = new ArrayList<String>(); 
			int ret;
			// ErrorNumber is cleared first, so a success here leaves 0 and a failure sets its own
			// code.
			ErrorNumber=0;
			
			exe = BuildConst.ArduinoSystemPath + BuildConst.Compiler;  
			if(osName.indexOf("Windows")>=0){   
				exe = exe + ".exe";
			}else if(osName.indexOf("Linux")>=0){  
				exe = "/usr/share/arduino/hardware/tools/avr/bin/avr-g++"; 				
			}
			
			// All options are joined with spaces and then split on single spaces. A path or option
			// containing a space therefore becomes two arguments, and two spaces in a row pass an
			// empty argument.
			arg = BuildConst10x.CompilerOption + " ";
			for(int i = 0; i<BuildConst10x.IncludeFiles.length-1; i++){  
				arg = arg + "-I" + BuildConst.ArduinoSystemPath + BuildConst10x.IncludeFiles[i] + " "; 
			}
			arg = arg + BuildConst.ArduinoSystemPath + BuildConst.LibStuduinoSource + " ";
			arg = arg + "-o " + BuildConst.ArduinoSystemPath + BuildConst.LibStuduinoObject;
			commands.add(exe);
			String[] args = arg.split(" ");
			for(int i = 0; i<args.length; i++){
				commands.add(args[i]); 
				System.out.println("args["+i+"]: " + args[i]);
			}
			ProcessBuilder pb = new ProcessBuilder(commands);
			Process p = pb.start();
			//コンパイルエラーの判定
			String error = ""; 
			try{ 
				// stderr is drained fully before waitFor, so the compiler cannot stall on a full
				// pipe. readLine drops line ends and the lines are joined with nothing between
				// them, so the split below yields one entry that holds all the stderr text.
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				while((line = br.readLine()) != null)
				{
					error = error + line;
				}
				br.close();  
				}catch(IOException e){}
				ret = p.waitFor(); 
				// error still refers to the starting literal only when no line was read, so any
				// stderr output, warnings included, enters the scan. Text with neither pattern
				// leaves errorFlag at 0, and the build counts as a success.
				if( error != "") 
				{   
				error = error.replace("\r\r\n", "\n");
				String[] errLogs = error.split("\n");
				int errorFlag = 0;
				for(String errLog : errLogs){
					//1: 未宣言エラー
					if(errLog.contains("was not declared in this scope")){
						if( (errorFlag & 1) == 0){
							errorFlag = errorFlag | 1;
						}
					}
					//2: 構文エラー
					else if(errLog.contains("error:")){
						if( (errorFlag & 2) == 0){
							errorFlag = errorFlag | 2;
						}
					}
					else if(errLog.contains("warning:")){
					}
					if( errorFlag != 0 ){
						writeCompileLog("CompileError", error);  
						// The loop returns as soon as a bit is set, so the code is 17 for an
						// undeclared name or 18 for another "error:" line.
						ErrorNumber = 16 + errorFlag;  
						System.out.println(BuildError);
						return BuildError;
					}       
				}
			}
			// The exit code is only printed. Success is decided by the stderr text alone.
			System.out.println("compiler: " + ret);
		}catch(InterruptedException e){
			// Code 5 covers a tool that could not be started or a wait that was interrupted.
			ErrorNumber = 5;
			return BuildError;
		}catch(IOException e){
			ErrorNumber = 5;
			return BuildError;
		}
		//ソースコードが成功時
		return BuildSuccess;
    }
    
    //ユーザープログラムをビルドして、hexファイルを吐き出す
    public static int buildUserProgram(){
		try{
			String arg = null;
			String exe = null;
			String line;
			List<String> commands = new ArrayList<String>(); 
			// One ProcessBuilder serves every step. Each step clears commands and sets the new
			// list before starting, so no arguments carry over from the step before.
			ProcessBuilder pb = new ProcessBuilder();
			int ret;
			ErrorNumber=0;
			
			//コンパイラのビルド
			//ビルドファイルのオプション指定
			exe = BuildConst.ArduinoSystemPath + BuildConst.Compiler;
			
			if(osName.indexOf("Windows")>=0){ 
				exe = exe + ".exe";
			}else if(osName.indexOf("Linux")>=0){  
				exe =  "/usr/share/arduino/hardware/tools/avr/bin/avr-g++";				
			}
			System.out.println("exe: "+exe);
			
			arg = BuildConst10x.CompilerOption + " ";
			for(int i = 0; i<BuildConst10x.IncludeFiles.length; i++){
				arg = arg + "-I" + BuildConst.ArduinoSystemPath + BuildConst10x.IncludeFiles[i] + " ";
			}
			// The source comes from UserCodePath, while the object and every later output go under
			// ArduinoSystemPath.
			arg = arg + BuildConst.UserCodePath + BuildConst.SourceFile + " ";
			arg = arg + "-o " + BuildConst.ArduinoSystemPath + BuildConst.ObjectFile;
			
			commands.add(exe);
			String[] args = arg.split(" ");
			for(int i = 0; i<args.length; i++){
				commands.add(args[i]);
				System.out.println("args["+i+"]: " + args[i]);
			}
			pb.command(commands);
			Process p = pb.start();  
			//コンパイルエラーの判定
			String error = ""; 
			try{ 
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				while((line = br.readLine()) != null)
				{
					error = error + line;
				}
				br.close();  
				}catch(IOException e){}
				// The compile errors are judged as in prebuildStuduinoLibrary, giving 17 or 18.
				ret = p.waitFor(); 
				if( error != "") 
				{     
				error = error.replace("\r\r\n", "\n");
				String[] errLogs = error.split("\n");
				int errorFlag = 0;
				for(String errLog : errLogs){
					//1: 未宣言エラー
					if(errLog.contains("was not declared in this scope")){
						if( (errorFlag & 1) == 0){
							errorFlag = errorFlag | 1;
						}
					}
					//2: 構文エラー
					else if(errLog.contains("error:")){
						if( (errorFlag & 2) == 0){
							errorFlag = errorFlag | 2;
						}
					}
					else if(errLog.contains("warning:")){
					}
					if( errorFlag != 0 ){
						writeCompileLog("CompileError", error);  
						ErrorNumber = 16 + errorFlag;   
						System.out.println(BuildError);
						return BuildError;
					}       
				}
			}
			System.out.println("compiler: " + ret);
			
			//リンカーのビルド
			exe = BuildConst.ArduinoSystemPath + BuildConst.Linker; 
			if(osName.indexOf("Windows")>=0){ 
				exe = exe + ".exe";
			}else if(osName.indexOf("Linux")>=0){  
				exe = "/usr/share/arduino/hardware/tools/avr/bin/avr-gcc";				
			}
			arg = BuildConst.LinkerOption + " ";
			arg = arg + "-o " + BuildConst.ArduinoSystemPath + BuildConst.ElfFile + " ";
			// Link order is the user object, then each LinkFiles entry, then the archive, then the
			// -L search directory.
			arg = arg + BuildConst.ArduinoSystemPath + BuildConst.ObjectFile + " ";
			for(int i = 0; i<BuildConst10x.LinkFiles.length; i++){
				arg = arg + BuildConst.ArduinoSystemPath + BuildConst10x.LinkFiles[i] + " ";
			}
			arg = arg + BuildConst.ArduinoSystemPath + BuildConst.ArchiverFile + " ";
			arg = arg + "-L" + BuildConst.ArduinoSystemPath + BuildConst.LinkDirectory;
			
			commands.clear();
			commands.add(exe);
			args = arg.split(" ");
			for(int i = 0; i<args.length; i++){
				commands.add(args[i]);
			} 
			pb.command(commands);
			p = pb.start(); 
			
			//Linkerのエラー読み取り
			error = ""; 
			try{ 
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				while((line = br.readLine()) != null)
				{
					error = error + line;
				}
				br.close();  
				}catch(IOException e){}
				ret = p.waitFor();
				// Any linker stderr text, even a warning, fails the build with code 7 and is
				// logged under "LinkError".
				if( error != "") 
				{  
				writeCompileLog("LinkError", error);
				ErrorNumber = 7;
				return BuildError;
			}
				
			
			System.out.println("linker: " + ret);
			
			//objdumpのビルド（プログラムサイズの測定）
			exe = BuildConst.ArduinoSystemPath + BuildConst.ObjDump; //objdump
			
			if(osName.indexOf("Windows")>=0){ 
				exe = exe + ".exe";
			}else if(osName.indexOf("Linux")>=0){  
				exe =  "/usr/share/arduino/hardware/tools/avr/bin/avr-objdump";				
			}
			// objdump -h prints the section header table, one row per section with its name
			// followed by its hex size.
			arg = "-h " + BuildConst.ArduinoSystemPath + BuildConst.ElfFile;
			
			commands.clear();
			commands.add(exe);
			args = arg.split(" ");
			for(int i = 0; i<args.length; i++){
				commands.add(args[i]);
			}
			pb.command(commands);
			p = pb.start();
			ret = p.waitFor();
			
			//プログラムサイズ算定の出力読み取り
			try{
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String[] token;
				String dataSize="", textSize="", bssSize="";
				int ds, ts, programSize;
				System.out.println("objcump");
				while((line = br.readLine()) != null)
				{
					// The line is split on single spaces. After a section name, the inner loop
					// skips the empty tokens from the padding to reach the size column. For
					// example, ".text" followed by "00003000" gives textSize "00003000".
					token = line.split(" ");
					for(int i =0; i<token.length; i++)
					{
						if( token[i].equals(".data") )
						{
							int j;
							for(j = i+1; token[j].equals("") ; j++){}
							dataSize = token[j];
							i=j;
						}
						else if( token[i].equals(".text") )
						{
							int j;
							for(j = i+1; token[j].equals("") ; j++){}
							textSize = token[j];
							i=j;
						}
						else if( token[i].equals(".bss") )
						{
							int j;
							for(j = i+1; token[j].equals("") ; j++){}
							bssSize = token[j];
							// .bss ends the scan of that line, so nothing after it is read.
							break;
						}
					}
				}
				ds = Integer.parseInt(dataSize,16);
				ts = Integer.parseInt(textSize,16);
				// Flash use is text plus data. For example, 0x3000 plus 0x100 is 12288 plus 256,
				// which is 12544. That is under 15872 (0x3E00), so the build passes. bss is not
				// added.
				programSize = ds + ts;
				System.out.println("program size: " + programSize);
				Integer.parseInt(bssSize,16);
				// Over the limit, the size is logged and the method returns BuildFlashOverflow
				// rather than BuildError, with ErrorNumber 8.
				if(programSize > MAXPROGRAMSIZE)
				{
					writeCompileLog("Program size overflow.", String.valueOf(programSize));  
					ErrorNumber = 8; 
					return BuildFlashOverflow;
				}
				br.close();  
			}catch(IOException e){}
			
			System.out.println("objdump: " + ret);
			
			//ArduinoのUSBに転送するファイルのビルド（eep ファイルをつくる）
			exe = BuildConst.ArduinoSystemPath + BuildConst.Objcopy;
			if(osName.indexOf("Windows")>=0){ 
				exe = exe + ".exe";
			}
			
			if(osName.indexOf("Linux")>=0){  
				exe =  "/usr/share/arduino/hardware/tools/avr/bin/avr-objcopy";				
			}
			// The first objcopy pass writes the EEP file from the ELF. Any stderr line fails it
			// with code 10; the exit code is only printed.
			arg = BuildConst.ObjcopyOption1 + " ";
			arg = arg + BuildConst.ArduinoSystemPath + BuildConst.ElfFile + " ";
			arg = arg + BuildConst.ArduinoSystemPath + BuildConst.EepFile;
			
			commands.clear();
			commands.add(exe);
			args = arg.split(" ");
			for(int i = 0; i<args.length; i++){
				commands.add(args[i]);
			}
			pb.command(commands);
			p = pb.start();
			ret = p.waitFor();
			
			//objcopyのエラー読み取り
			try{
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				if((line = br.readLine()) != null)
				{
					ErrorNumber = 10;
					br.close();
					return BuildError;
				}
				br.close();  
			}catch(IOException e){}
			
			System.out.println("objcopy1: " + ret);
			
			//arduinoのUSBに転送するファイルのビルド２（hexファイル吐き出し）
			arg = BuildConst.ObjcopyOption2 + " ";
			arg = arg + BuildConst.ArduinoSystemPath + BuildConst.ElfFile + " ";
			arg = arg + BuildConst.ArduinoSystemPath + BuildConst.USER_PROGRAM;
			
			commands.clear();
			commands.add(exe);
			args = arg.split(" ");
			for(int i = 0; i<args.length; i++){
				commands.add(args[i]);
			}
			pb.command(commands);
			p = pb.start();
			ret = p.waitFor();
			
			//ファイル吐き出しのエラー読み取り
			try{
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				if((line = br.readLine()) != null)
				{
					ErrorNumber = 10;
					br.close();
					return BuildError;
				}
				br.close();  
			}catch(IOException e){}
			
			System.out.println("objcopy2: " + ret);
			
		}catch(InterruptedException e){
			ErrorNumber = 5;
			return BuildError;
		}catch(IOException e){
			ErrorNumber = 5;
			return BuildError;
		}
		return BuildSuccess;
	}
    
    //コンパイルエラーログ
	static void writeCompileLog(String title, String message)
	{
		// The file name is the local year, month (made 1-based), day, hour, minute and second
		// joined by underscores, with no padding and no extension. Calendar.HOUR is the 12-hour
		// field (0 to 11). Two logs written in the same second share a name, and FileWriter
		// overwrites the earlier one.
		Calendar cal = Calendar.getInstance();
		String logFileName = String.valueOf(cal.get(Calendar.YEAR)) + "_";
		logFileName = logFileName + String.valueOf(cal.get(Calendar.MONTH) + 1) +"_";
		logFileName = logFileName + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) +"_";
		logFileName = logFileName + String.valueOf(cal.get(Calendar.HOUR)) +"_";
		logFileName = logFileName + String.valueOf(cal.get(Calendar.MINUTE)) +"_";
		logFileName = logFileName + String.valueOf(cal.get(Calendar.SECOND));
		
		// The log holds the title in brackets, then "[message]", a tab and the text. println adds
		// one more line end after the log's own CRLF.
		String log = "[" + title + "]" + "\r\n";
		log = log + "[message]\t" + message + "\r\n";
		
		File logFile = new File(logFileName);
		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(logFile)));
			pw.println(log);
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	//Arduinoへの転送・書き込み（avrdude）
	public static boolean transferUserProgram(String hexfile){
    	String arg, exe;
    	List<String> commands;
		// The port name decides whether avrdude runs at all. An empty name gives code 1, "ERROR_6"
		// gives code 6, and both return before any process starts.
		PortManager port = PortManager.getInstance();
		String portName = port.getPortName();
		//UNOのArduinoではない
		if(portName=="")
		{
			ErrorNumber = 1;
			return false;
		}
		//シリアルポートが開けない
		if(portName=="ERROR_6")
		{
			ErrorNumber = 6;
			return false;
		}
    	arg = null;
    	exe = null;
    	commands = new ArrayList<String>();
    
    	//Arduinoに転送
    	exe = BuildConst.ArduinoSystemPath + BuildConst.AVRDUDE; // "avrdude.exe";
		if(osName.indexOf("Windows")>=0) 
		{
			exe = exe + ".exe";
		}else if(osName.indexOf("Linux")>=0){
			exe = "/usr/share/arduino/hardware/tools/avrdude";  
		}
		// The config file is passed with -C. On Linux the fixed avrdude.conf path replaces the
		// BuildConst one.
		arg = "-C" + BuildConst.ArduinoSystemPath + BuildConst.AVRDUDE_CONF + " ";
		if(osName.indexOf("Linux")>=0){
            arg = "-C/usr/share/arduino/hardware/tools/avrdude.conf ";
		}
		arg = arg + BuildConst.AVRDUDE_OPTION + " ";
		// -P takes getPortArg, which is separate from the getPortName value that is sent back to
		// clients.
		arg = arg + "-P" + port.getPortArg() + " ";
		// The -U operation writes the given file to flash, and the trailing ":i" marks it as Intel
		// hex.
		arg = arg + "-Uflash:w:" +hexfile + ":i"; 
		String[] args = arg.split(" ");
		commands.add(exe);
		for (int i = 0; i < args.length; i++)
		{
			//-v は渡さない
			if(args[i].equals("-v")){
			}
			else{
				// Every "-v" token is left out, however many AVRDUDE_OPTION holds, and each kept
				// argument is printed.
				System.out.println(args[i]);
				commands.add(args[i]);
			}
		} 
        try{
        	System.out.println(commands);
        	ProcessBuilder pb = new ProcessBuilder(commands);
        	Process p = pb.start(); 
			
			String error; 
			try{ 
				//エラー出力を読み取る
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				// stderr is read before the exit code is awaited, so avrdude can't stall on a full
				// pipe. The first line matching one of the messages below decides ErrorNumber;
				// with no such line, a nonzero exit code gives 5.
				while((error = br.readLine()) != null)
				{
					// The checks below run in order on each line, and the first match returns. A
					// "can't open device" line on an OS that is neither Windows, Linux nor Mac
					// falls through to the later checks.
					System.out.println("Error is "+error);
					//ポートが開けないとき
					if(error.contains("can't open device"))
					{
						if(osName.indexOf("Windows")>=0){ 
							// On Windows a port name containing "null" gives code 1, an
							// access-denied message gives 2, and any other open failure gives 6.
							if(portName.contains("null"))
							{
								ErrorNumber = 1;
								System.out.println("Can't find Com port.");
								return false;
							}
							//アクセスが拒否された
							if(error.contains("アクセスが拒否されました"))
							{
								ErrorNumber = 2;
								br.close();
								System.out.println("Avrdude: " + p.waitFor());
								return false;
							}
							ErrorNumber = 6;
							br.close();
							System.out.println("Avrdude: " + p.waitFor());
							return false;
						}else if(osName.indexOf("Linux")>=0){
							ErrorNumber = 6;
							br.close();
							System.out.println("Avrdude: " + p.waitFor());
							return false;
						}			
						else if(osName.indexOf("Mac")>=0){
							// On Mac a busy port gives 2, and any other open failure gives 6.
							if(error.contains("Device or resource busy"))
							{
								ErrorNumber = 2;
								br.close();
								System.out.println("Avrdude: " + p.waitFor());
								return false;
							}
							ErrorNumber = 6;
							br.close();
							System.out.println("Avrdude: " + p.waitFor());
							return false;
						}
					}
					//同期が取れない
					if(error.contains("not in sync: resp=0x00"))
					{
						// A "not in sync" response gives 3, a read or write error gives 4, and an
						// unopenable input file gives 5.
						ErrorNumber = 3;
						br.close();
						System.out.println("Avrdude: " + p.waitFor());
						return false;
					}
					//読み書きエラー
					if(error.contains("write error:") || error.contains("read error:"))
					{
						ErrorNumber = 4;
						br.close();
						System.out.println("Avrdude: " + p.waitFor());
						return false;
					}
					//入力ファイルが開けない
					if(error.contains("can't open input file"))
					{
						ErrorNumber = 5;
						br.close();
						System.out.println("Avrdude: " + p.waitFor());
						return false;
					}
				}
				br.close();  
			}catch(IOException e){}
			// Reaching this point means no stderr line matched. The exit code then decides:
			// nonzero gives 5, and zero returns true.
			int ret = p.waitFor();
			System.out.println("Avrdude: " + ret);
			if(ret != 0)
			{
				ErrorNumber = 5;
				return false;
			}
				
        }catch(IOException e){
			System.out.println("IOException!!:" + e);
        	// Failing to start avrdude, or being interrupted while waiting, also gives 5.
        	ErrorNumber = 5;  
        	return false;
        }
        catch(InterruptedException e){
        	System.out.println("InterruptedException!!:" + e);
        	ErrorNumber = 5; 
        	return false;
        }
        return true;
    }
	
	
	//Calibration・Test用Transfer
	//転送成功時
    //ポート名;\r\n
    //ポート名メッセージのバイト数;\r\n
    //FINISH\r\n
    //転送失敗時
    //ERR;\r\n
    //エラーの種類;\r\n
    //FINISH\r\n
    static void transferBoardSide(OutputStream stream, String hexFile)
    {
    	//Arduinoに転送
    	boolean isTransferred = transferUserProgram(hexFile);
    	
    	//データ転送できた場合、成功データをデータ転送に送る
		if(isTransferred)
		{
			// Writes the same success reply as makeAndTransferProgram, with the port name also
			// printed to the console.
			PortManager port = PortManager.getInstance();
			try {
				//ポート名
				String data = port.getPortName()+";"+"\r\n";
				byte[] msg = data.getBytes("ASCII");
				System.out.println(data);
				stream.write(msg, 0, msg.length);
				//サイズ
				data = String.valueOf(msg.length)+";"+"\r\n";
				msg = data.getBytes("ASCII");
				stream.write(msg,0,msg.length);
				//FINISH
				data = "FINISH" + "\r\n";
				msg = data.getBytes("ASCII");
				stream.write(msg, 0, msg.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//データ転送できなかった場合、エラーデータをデータ転送に送る
		else
		{
			sendErrorMessage(stream);
		}
    }


    //ポート名を送ってあげる + FINISHデータ
    static void sendPortName(OutputStream stream)
    {
    	// Answers RESET without any transfer. Whatever name PortManager holds is sent with its
    	// byte count; an empty name gives ";\r\n" followed by "3;\r\n".
    	PortManager port = PortManager.getInstance();
		try {
			String data = port.getPortName()+";"+"\r\n";
			byte[] msg = data.getBytes("ASCII");
			stream.write(msg, 0, msg.length);
			data = String.valueOf(msg.length) +";"+"\r\n";
			msg = data.getBytes("ASCII");
			stream.write(msg,0,msg.length);
			data = "FINISH" + "\r\n";
			msg = data.getBytes("ASCII");
			stream.write(msg, 0, msg.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    
}
