/*
 * Queues game packets and sends them one at a time from a background thread, either as HTTP GET
 * requests or over a raw socket. A caller starts a packet with beginPacket, writes its fields into
 * the returned stream, then calls enqueuePacket, which moves the shared buffer into a DataRecord
 * on the queue. Every 500 ms the run loop sends the queue head through sendFirst, queues an idle
 * packet when needed, and updates the elapsed-time text and the latency and queue levels. Replies
 * go to PacketHandler.handlePackets, and errors raise failCount and show a text from the
 * properties array.
 */
package unnamed;

import code.GameProc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class NetClient implements Runnable
{

	/**
	 * Shared by all packets: beginPacket writes the header into it through dataOut, and
	 * enqueuePacket copies it out and resets it, so only one packet can be built at a time.
	 */
	public static ByteArrayOutputStream buffer;
	private static DataOutputStream dataOut;
	public static HttpConnection httpConn;
	public static SocketConnection socket;
	public static DataInputStream input;
	public static OutputStream output;
	public static Thread thread = null;
	public static NetClient instance = null;
	public static boolean running = true;

	private  static String resourcePath = "/itnal_gamenet.properties";
	/**
	 * Index 0 is shown with state 92, 1 on a failed send, 2 in the menu after an error, 3 once
	 * failCount passes 10, and 4 to 6 frame the elapsed time.
	 */
	private static String[] messages = PropertyLoader.readPropertyArray(resourcePath);
	public static Vector queue = new Vector(5, 2);
	private static boolean reconnectPending;
	public static long lastTime;
	public static boolean retryPending = true;
	public static byte index = 0;
	private static short command;
	/**
	 * When true, packets go over HTTP as hex text; when false, they go as raw bytes over the
	 * socket at socketHost.
	 */
	public static boolean online = true;
	private static byte[] HEX_DIGITS = new byte[]
			{'0', '1','2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D','E', 'F'};
	public static void setHost(String hostAddress)
	{
		// SERVER in /pro.properties, when set, takes the place of every address the game names.
		String server = PropertyLoader.readProperty("/pro.properties", "SERVER");
		host = server != null ? server : hostAddress;
	}

	public static void setSocketHost(String socketHostAddress)
	{
		socketHost = socketHostAddress;
	}

	public static String host = "";
	public static String path = "";
	private static String socketHost;
	private static int failCount;
	public static boolean firstRun = true;
	
	private static NetClient getInstance()
	{
		if(null == instance)
		{
			instance = new NetClient();
		}
		return instance;
	}

	public static void setOnline(boolean isOnline)
	{
		online = isOnline;
		// Switching to socket mode makes the next send open a new socket.
		if(!online)
		{
			reconnectPending = true;
		}
	}

	public static void setPath(String pathName)
	{
		path = pathName;
	}

	/**
	 * dataOut is created only here, so beginPacket returns null until getInstance or start has
	 * built the instance.
	 */
	public NetClient()
	{
		try
		{
			buffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(buffer);
			lastTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * The record takes its kind from the last beginPacket call. Online it holds upper-case hex
	 * text ending in "LSD" for the uendata header; offline it holds the raw bytes.
	 */
	public static void enqueuePacket()
	{
		try {
			if(online){
				byte[] data = buffer.toByteArray();
				byte[] hexData = toHex(data);
				String hexString = new String(hexData, "ISO-8859-1");
                String encodedDataWithXKey = hexString + "LSD";
				DataRecord data2Send = new DataRecord();
				data2Send.kind = command;
				data2Send.title = encodedDataWithXKey;
				queue.addElement(data2Send);
			}else{
				DataRecord data2Send = new DataRecord();
				data2Send.kind = command;
				data2Send.bytes = buffer.toByteArray();
				queue.addElement(data2Send);
			}

			buffer.reset();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the queue head without removing it, except for kind 105 in socket mode. Callers check
	 * that the queue is not empty, because firstElement throws on an empty Vector.
	 */
	private static void sendFirst()
	{
		synchronized (getInstance())
		{
			DataRecord packet;
			if((packet = (DataRecord) queue.firstElement()) != null)
			{
				DebugLog.log("Send:" + packet.kind);
				if(!online)
				{
					try
					{
						// The socket is opened only when reconnectPending is set and is then
						// reused. Its input stream stays open between sends.
						if(reconnectPending){
							reconnectPending = false;
							try 
							{
								socket = (SocketConnection) Connector.open("socket://" + socketHost);
								output = socket.openOutputStream();
								input = socket.openDataInputStream();
							} 
							catch (Exception e)
							{
								reconnectPending = true;
								e.printStackTrace();
							}
						}
								
						// connState is 1 while a send is in flight, 0 after a reply and 2 after an
						// exception.
						connState = 1;
						output.write(packet.bytes);
						output.flush();
						
						// Kind 105 reads no reply. It drops the head, resets the menu to state 0
						// and clears thread, which ends the run loop.
						if(packet.kind == 105){
							GameScreen2.connecting = true;
							connState = 0;
							if(input != null){
								input.close();
								input = null;
							}
							if(queue.size() != 0)
							{
								queue.removeElementAt(0);
							}
							GameProc.menu.initState();
							GameProc.menu.screenState = 0;
							MenuState.showState((short) 0);
							GameProc.menu.blinkOn = true;
							GameProc.menu.blinkFrame = 2;
							GameProc.menu.countingDown = false;
							thread = null;
							return;
						}
						
						responseTime = System.currentTimeMillis();
						connState = 0;
						PacketHandler.handlePackets(input);
						failCount = 0;
					}
					catch (Exception e)
					{
						failCount++;
						connState = 2;
						if(GameScreen.gameState == 10)
						{
							if(GameScreen.subState == 2)
							{
								GameScreen.setTargetProgress(messages[1], (byte) -1);
							}
							else
							{
								GameScreen.enqueueMessage(messages[1], 0);
							}
			            }
						e.printStackTrace();
					}
						
					return;
				}

				try
				{			
					requestStart = System.currentTimeMillis();
					connState = 1;
					
					// With phonePinEnabled the request goes to a fixed gateway address, and the
					// X-Online-Host header still carries host.
					if (GameProc.phonePinEnabled)
					{
						httpConn = (HttpConnection) Connector.open("http://10.0.0.172:80" + path, Connector.READ, true);
					}else{
						httpConn = (HttpConnection) Connector.open("http://" + host + path, Connector.READ, true);
					}
					
					// In menu state 91 the request waits 1500 ms. If retryPending was cleared
					// meanwhile, the attempt is dropped and the flag is set again; otherwise state
					// 92 is shown.
					if(MenuState.currentState == 91){

						Thread.sleep(1500);

						if (!retryPending)
						{
							retryPending = true;
							closeConnections();
							return;
						}
						else
						{
							MenuState.showMessageState((short) 92, messages[0] + "\n");
						}
					}

					httpConn.setRequestMethod(HttpConnection.GET);
					httpConn.setRequestProperty("uendata", packet.title);
					httpConn.setRequestProperty("X-Online-Host", host);
					Thread.yield();
					
					// Kind 105 is never sent over HTTP: the streams are closed, the whole queue is
					// cleared and the menu is reset.
					if(packet.kind == 105){
						GameScreen2.connecting = true;
						connState = 0;
						if(input != null)
						{
							input.close();
							input = null;
						}

						if(httpConn != null)
						{
							httpConn.close();
							httpConn = null;
						}
						clearQueue();
						GameProc.menu.initState();
						GameProc.menu.screenState = 0;
						MenuState.showState((short) 0);
						GameProc.menu.blinkOn = true;
						GameProc.menu.blinkFrame = 2;
						GameProc.menu.countingDown = false;
						return;
					}

					input = httpConn.openDataInputStream();
					
					// The first HTTP request returns without reading the status or the reply.
					if(firstRun)
					{
						firstRun = false;
						return;
					}
					
					responseTime = System.currentTimeMillis();
					if (HttpConnection.HTTP_OK == httpConn.getResponseCode())
					{				
						connState = 0;
						PacketHandler.handlePackets(input);
						failCount = 0;
					}
					else 
					{					
						failCount++;
						String connectionError = messages[1];
						if(GameScreen.subState == 2)
						{
							GameScreen.setTargetProgress(connectionError, (byte) -1);	
						}
						else if(GameProc.gameCanvas != null)
						{
							GameScreen.enqueueMessage(connectionError, 0);
						}else if (GameProc.menu != null)
						{
							String errorMessage = messages[2];
							MenuState.showMessageState((short) 90, errorMessage + "\n");		
							clearQueue();
						}
					}				
				}	
				catch (Exception e)
				{					
					e.printStackTrace();
					failCount++;
					connState = 2;
					if(GameScreen.gameState == 10)
					{
						if(GameScreen.subState == 2)
						{
							GameScreen.setTargetProgress(messages[1], (byte) -1);
						}
						else
						{
							GameScreen.enqueueMessage(messages[1], 0);
						}
                    }
					// Any HTTP exception also sets reconnectPending, so a later switch to socket
					// mode opens a fresh socket.
					reconnectPending = true;
					if (GameProc.menu != null)
					{
						if(GameProc.menu.screenState == 0)
						{
							GameProc.menu.countingDown = false;
						}
						
						if(TileCache.active)
						{
							TileCache.active = false;
						}
						
						String errorMessage = messages[2];
						MenuState.showMessageState((short) 90, errorMessage + "\n");		
						clearQueue();
					}						
					e.toString();
				}
				finally{
					try
					{
						if (input != null)
						{
							input.close();
							input = null;
						}
						if (httpConn != null)
						{
							httpConn.close();
							httpConn = null;
						}
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
				}				
			}
		}
	}

	// Encodes each byte as two upper-case hex digits in ASCII.
	private static byte[] toHex(byte[] bytes)
	{
		int len = bytes.length;
		byte[] hex = new byte[len * 2];

		for (int i = 0; i < len; ++i)
		{
			// Signed bytes are shifted into 0..255 first. For example, -56 becomes 200; 200/16 =
			// 12 gives 'C' and 200%16 = 8 gives '8', so the result is "C8".
			int b = bytes[i];
			if (b < 0)
			{
				b = 256 + b;
			}
			int b0 = b / 16;
			int b1 = b % 16;
			hex[i * 2] = (byte) HEX_DIGITS[b0];
			hex[i * 2 + 1] = (byte) HEX_DIGITS[b1];
		}
        return hex;
	}
	
	/**
	 * Takes the NetClient.class lock, the same one run holds for the idle packet. It writes a
	 * 4-byte int (the player's targetId, or scoreLimit when there is no player) and the 2-byte
	 * command, and returns null if a write fails.
	 */
	public static synchronized DataOutputStream beginPacket(short command)
	{
		try
		{
			NetClient.command = command;
			if(GameScreen.player == null)
			{
				dataOut.writeInt(GameProc.scoreLimit);
			}
			else
			{
				dataOut.writeInt(GameScreen.player.targetId);
			}
			dataOut.writeShort(NetClient.command);			
		}
		catch (Exception e)
		{
			return null;
		}

		return dataOut;
	}
	/**
	 * Does nothing while thread is set. The new thread runs at priority 1 and asks for a fresh
	 * socket.
	 */
	public static void start()
	{
		if (thread == null)
		{
			reconnectPending = true;
			startTime = System.currentTimeMillis();
			thread = new Thread(getInstance());
			thread.start();
			thread.setPriority(1);
		}

	}
	public static long currentTime;
	public static byte hours;
	public static byte minutes;
	public static String elapsedText = "";
	public static String positionText = "";
	public static long startTime;
	public static long requestStart;
	public static long responseTime;
	public static byte latencyLevel;
	public static byte queueLevel;
	public static byte connState;
	public static short latency;
	public static short timeoutMs = 3500;
	
	public final void run()
	{
		// The loop ends once running is false or thread no longer refers to this thread, as after
		// setActive(false).
		while (running && thread == Thread.currentThread())
		{
			try
			{
				currentTime = System.currentTimeMillis();
				// For example, 3,725,000 ms since start is 3725 s, which gives hours 1 and minutes
				// 62 % 60 = 2.
				hours = (byte)((currentTime - startTime) / 1000L / 3600L);
				minutes = (byte)((currentTime - startTime) / 1000L / 60L % 60L);
				elapsedText = messages[4] + hours + messages[5] + minutes + messages[6];
				
				if(GameScreen.player != null)
				{	
					positionText = "X" + GameScreen.player.row + " Y" + GameScreen.player.column;
				}				
				if(!GameScreen2.connecting)
				{				
					if(NetClient.queue.size() != 0)
					{
						// After more than 10 failures in a row, handleFailure runs and the loop
						// ends. A good reply resets failCount to 0.
						if (failCount > 10)
						{
							handleFailure();
							return;
						}
						
						NetClient.lastTime = System.currentTimeMillis();				
						sendFirst();
					}
					
					if(GameScreen.active)
					{
						// While playing, an idle gap longer than timeoutMs (3500 ms) queues
						// command 80 so the server is still contacted, but only when nothing else
						// is waiting and no packet of the game is being built in the shared
						// buffer; beginPacket takes the same lock.
						if(System.currentTimeMillis() - NetClient.lastTime > timeoutMs)
						{				
							NetClient.lastTime = System.currentTimeMillis();				
							
							synchronized (NetClient.class)
							{
								if(NetClient.queue.size() == 0 && buffer.size() == 0)
								{		
									NetClient.beginPacket((short) 80);
									NetClient.enqueuePacket();
								}
							}
						}
					}
				}
				// Up to 2800 ms is level 0, up to 5000 ms is level 1, and anything longer is level
				// 2. For example, 3200 ms gives level 1.
				latency = (short)(responseTime - requestStart);
				if(latency <= 2800)
				{
					latencyLevel = 0;
				}
				else if(latency <= 5000 && latency > 2800)
				{
					latencyLevel = 1;
				}
				else
				{
					latencyLevel = 2;
				}
				
				// A queue of 0 to 2 is level 0, 3 to 5 is level 1, and 6 or more is level 2.
				if(queue.size() <= 2)
				{
					queueLevel = 0;
				}
				else if(queue.size() <= 5 && queue.size() > 2)
				{
					queueLevel = 1;
				}
				else
				{
					queueLevel = 2;
				}
				Thread.sleep(500);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * In game state 10, it clears the progress text in sub-state 2 or shows state 81 in sub-state
	 * 1, then pauses. With a menu it shows state 90 and pauses. Otherwise it shuts the game down.
	 */
	private static void handleFailure()
	{
		if(GameScreen.gameState == 10)
		{
			if(GameScreen.subState == 2)
			{
				GameScreen.setTargetProgress("", (byte) -1);
			}
			else if (GameScreen.subState == 1)
			{
				MenuState.showMessageState((short) 81, messages[3] + "\n");
			}
			GameScreen.paused = true;
		}
		else if(GameProc.menu != null)
		{
			MenuState.showMessageState((short) 90, messages[3] + "\n");			
			GameScreen.paused = true;
		}
		else
		{
			GameProc.getInstance().shutdown();
		}	
	}
	public static void clearQueue()
	{
		if (queue.size() > 0)
		{
			queue.removeAllElements();
		}
	}

	private static void closeConnections()
	{
		try
		{
			if (input != null)
			{
				input.close();
				input = null;
			}

			if (httpConn != null)
			{
				httpConn.close();
				httpConn = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes the element at index, which is not necessarily the head.
	 */
	public static void removeCurrent()
	{
		if(queue.size() != 0)
		{
			queue.removeElementAt(index);
		}
	}

	/**
	 * Unlike cancel, it zeroes failCount and leaves connState as it is.
	 */
	public static void reset()
	{
		clearQueue();
		closeConnections();
		failCount = 0;
	}

	/**
	 * Clearing thread is what stops run. start only makes a new thread when thread is null.
	 */
	public static void setActive(boolean active)
	{
		running = active;
		if (active)
		{
			start();
		}
		else
		{
			thread = null;
		}
	}

	public static void cancel()
	{
		clearQueue();
		closeConnections();
		connState = 0;
	}

}
