/*
 * Form that shows one video's details and plays it chunk by chunk. The stream starts with an
 * ignored int and a chunk count that must equal stepCount. Each chunk follows as an int length and
 * that many bytes. The constructor opens the stream and skips to the start chunk; Play starts a
 * PlaybackTask worker, which reads a chunk into buffer and, through advance, builds a Player from
 * it and shows it in a PlayerScreen. Each advance starts the next worker, so reading overlaps
 * playback. PlaybackTask shares currentStep, loaded, endReached and stopped through the static
 * accessors.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class VideoPlayer extends Form implements CommandListener{
    /**
     * Total chunks in the stream, parsed from the steps string; divisor for both percentages.
     */
    private int stepCount = 3;
    /**
     * One-based index of the next chunk to read; the value minus one is the count shown and saved
     * as progress.
     */
    private int currentStep = 1;
    /**
     * Chunks handed to a player since the last open or rewind; drives the P percentage.
     */
    private int playedCount = 0;
    private int bytesLoaded = 0;
    private Displayable previous;
    private Form infoScreen;
    /**
     * Most recent chunk. readData allocates a new array each time rather than filling this one, so
     * a Player built on the previous array keeps its bytes.
     */
    private byte[] buffer;
    private int width, height;
    private PlayerScreen playerScreen = null;
    private Player[] players;
    private int currentPlayer = 0;
    private boolean singlePlayer;
    private boolean stopped = false;
    /**
     * False while a worker is reading, so playNext and onFinishedPlaying know whether the next
     * chunk is ready.
     */
    private boolean loaded = false;
    /**
     * Cleared at construction and set by the first worker pass; later passes then only prefetch
     * and leave starting playback to the finish handlers.
     */
    private boolean endReached = false;
    /**
     * Seconds summed over every prefetched player, shown as hh:mm:ss.
     */
    private int totalDuration = 0;
    private String contentType = "video/3gpp";
    
    private String mediaUrl;
    private DataInputStream input;
    private HttpConnection httpConnection;
    private FileConnection fileConnection;
    
    private String title, source, playTime, fileSize, stepsText;
    private boolean saveProgress;
    private String playPercent = "P0%";
    private String downloadPercent = "D0%";
    private String fileSuffix = "_.3gp";
    
    private StringBuffer logBuffer = new StringBuffer();
    
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command playCommand = new Command("Play", Command.ITEM, 1);
    private Command okCommand = new Command("Ok", Command.OK, 3);
    
    /**
     * Pads only values below 10: 7 gives "07", 42 gives "42".
     */
    private static String padTwoDigits(int number) {
        if (number < 10 ) {
            return "0" + number;
        } else {
            return "" + number;
        }
    }
    
    public VideoPlayer(Displayable prevScreen, String name,
    String src, String timeText, String sizeText,
    String steps, String startStep, int w, int h, boolean sp){
        super("Play Video");
	previous = prevScreen;
	title = name;
	source = src;
	playTime = timeText;
	fileSize = sizeText;
	stepsText = steps;
	saveProgress = sp;
	width = w;
        height = h;

	// Non-numeric steps or startStep throw NumberFormatException out of the constructor.
	stepCount = Integer.parseInt(steps);
	currentStep = Integer.parseInt(startStep);

	infoScreen = new Form("INFO");
	infoScreen.addCommand(okCommand);
	infoScreen.setCommandListener(this);
		
	stopped = false;
	endReached = false;
	currentPlayer = 0;
	singlePlayer = StreamingVideo.singlePlayer;
		
	if(singlePlayer){
	    players = new Player[1];
	    logLine("single player");
	}else{
	    players = new Player[2];
	    logLine("dual player");
	}
		
	// For example, title "clip" gives resource "clip_.3gp"; a file URL source is used as given,
	// and any other source is a base to which title and suffix are appended.
	if(source.equals("LocalFile")){
	    mediaUrl = title + fileSuffix;
	}else if (source.startsWith("file:///")){
	    mediaUrl = source;
	}else{
	    mediaUrl = source + title + fileSuffix;
	}

        String strPlayer = "dual player";
        if(singlePlayer){
            strPlayer = "single player";
        }
        // Memory figures use integer division, so 1535 bytes shows as 1KB.
        strPlayer += "\nTM: " + (Runtime.getRuntime().totalMemory()/1024) + "KB\nFM: " + (Runtime.getRuntime().freeMemory()/1024) + "KB";

        String details = title + "\n" + playTime + "\n" + fileSize + "\n" + startStep + ":" + steps + "\n" + strPlayer;
        details += "\n" + width + "X" + height;
        logLine(details);

        StringItem item = new StringItem(null, details);
        item.setLayout(Item.LAYOUT_CENTER);
        append(item);
        addCommand(playCommand);
        addCommand(backCommand);
        setCommandListener(this);
        StreamingVideo.display.setCurrent(this);

        // Positions input at the start chunk before Play is pressed. Opened after the form is
        // shown, so an error it shows in the INFO form stays in front.
        openStream();
    }

    /**
     * Play checks for 3gpp support before any worker exists. OK on the INFO form and Back both
     * release every player and the stream before returning to the previous screen.
     */
    public final void commandAction(Command cmd, Displayable disp){
        if(cmd == playCommand) {
            try {
                StreamingVideo.checkVideoSupport();
                // Pressed once: a second worker would read the same stream.
                removeCommand(playCommand);
				
                startWorker();
            } catch (Exception ex) {
                showError(ex);
            }
        } else if(cmd == okCommand){
            releasePlayers();
            StreamingVideo.display.setCurrent(previous);
        } else if(cmd == backCommand){
            releasePlayers();
            StreamingVideo.display.setCurrent(previous);
        } 
    }

    public final void stopPlayer(){
        try{  
            // Throws and is ignored while the slot is still null, before the first prefetch.
            players[currentPlayer].stop();		
        }catch(Exception e){
            // ignored
        }
    }

    public final void startPlayer(){
        try{
            players[currentPlayer].start();
        }catch (Exception e){
            // ignored
        }
    }

    /**
     * Moves back and replays from a reopened stream. Running, currentStep is two past the playing
     * chunk because the next one is already read; for example, 7 becomes 4. After a stop the step
     * drops by 2 instead, and anything below 1 is clamped to 1. The stream is then reopened and
     * re-checked, and one chunk is read and played.
     */
    public final void rewind(){
        // http sources cannot be reopened, so their stream and step stay as they are.
        if(source.startsWith("http://")){
            Alert alert = new Alert("INFO", "Backward is not support for http!", null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            StreamingVideo.display.setCurrent(alert);
            return;
        }

        logLine("currentStep B: " + currentStep);
		
        if(stopped)
            currentStep -= 2;
	else
            currentStep -= 3;
		
        stopped = false;
        logLine("currentStep A: " + currentStep);
        if(currentStep < 1){
            currentStep = 1;
        }
		
        try{
            try{
                input.close();
            }catch(Exception e){}
			
            if(source.equals("LocalFile")){
                InputStream in = getClass().getResourceAsStream(mediaUrl);
                input = new DataInputStream(in);
            }else if(source.startsWith("file:///")){
                input = fileConnection.openDataInputStream();
            }
			
            // The first int is skipped; the chunk count must still match, exactly as in
            // openStream.
            input.readInt();
            int totalStepCount = input.readInt();
            playedCount = 0;
            if(stepCount != totalStepCount){
                throw new Exception("Error: " + stepCount
                    + " != " + totalStepCount);
            }

            // Skips chunks 1 to currentStep-1; for example, currentStep 4 reads and skips the
            // lengths and bytes of chunks 1, 2 and 3.
            for(int i = 1;i<currentStep;i++){
                int size = input.readInt();
                input.skipBytes(size);
            }

            loaded = false;
            readData();
            loaded = true;
			
            currentStep++;
			
            // Single mode needs no prefetch here because advance fills slot 0 itself.
            if(singlePlayer){
                advance();
                return;
            }

            // Dual mode builds slot 0 from the new chunk and makes it current before advance shows
            // it.
            prefetchPlayer(0);
            currentPlayer = 0;
            advance();
        }
        catch (Exception e){
            showError(e);
        }
        catch (OutOfMemoryError e){
            showError(new Exception("OutOfMemoryError"));
        }
    }

    /**
     * If the next chunk is ready, dual mode switches to the other slot, which the worker
     * prefetched, and advances. Otherwise the current player is shown again.
     */
    public final void playNext(){
        if(loaded){
            if(!singlePlayer){
                currentPlayer = (currentPlayer + 1) % 2;
            }
            advance();
        }else{
            try{
                showPlayer(currentPlayer);
            }catch(Exception ex){}
        }
    }

    public final void releasePlayers(){
        // Set first so onFinishedPlaying no longer chains to the next chunk.
        stopped = true;
		
        try{
            players[0].stop();
        }catch(Exception ex){}
        try{
            players[1].stop();
        }catch(Exception ex){}

        // Closed slots are nulled so prefetchPlayer will not close them a second time.
        try{
            if(players[0] != null){
                players[0].close();
                players[0] = null;
            }
            if(players[1] != null){
                players[1].close();
                players[1] = null;
            }
        }catch(Exception ex){}

        try{
            if(input != null){
                input.close();
            }
            if(httpConnection != null){
                httpConnection.close();
            }
            if(fileConnection != null){
                fileConnection.close();
            }
        }catch(Exception e){}
		
        buffer = null;
        System.gc();
        Runtime.getRuntime().gc();
			
    }

    /**
     * Each call runs PlaybackTask once on a new thread, which reads exactly one chunk.
     */
    private void startWorker(){
        Thread worker = new Thread(new PlaybackTask(this));
        worker.start();
    }

    /**
     * Makes the same choice as playNext, but only while not stopped, then collects garbage and
     * logs free memory before and after.
     */
    public final void onFinishedPlaying(){
        logLine("finish playing: " + playedCount);
        if(!stopped){
            if(loaded){
                if(!singlePlayer){
                    currentPlayer = (currentPlayer + 1) % 2;
                }
                advance();
            }else{
                // reach the buffered boundary
                try{
                    showPlayer(currentPlayer);
                }catch(Exception ex){}
            }
        }
                
        logLine("FMB: " + (Runtime.getRuntime().freeMemory()/1024) + "KB");
        System.gc();
        Runtime.getRuntime().gc();
        logLine("FMA: " + (Runtime.getRuntime().freeMemory()/1024) + "KB");
    }

    /**
     * Counts the chunk as played; for example, 3 of 10 gives "P30%". Dual mode shows the slot
     * already prefetched by a worker or rewind. Single mode must first rebuild slot 0 from buffer.
     * Both then start a worker for the next chunk while this one plays.
     */
    private void advance(){
        try{
            // create Player and start playing            
            if(!singlePlayer){
                playedCount++;
                int percent = playedCount * 100 / stepCount;
                playPercent = "P" + percent + "%";
				
                logLine(downloadPercent + " " + playPercent + " " + totalDuration);
                			    
                showPlayer(currentPlayer);

                logLine("player: " + currentPlayer + " is playing ..." + playedCount);
                startWorker();
            }else{
                prefetchPlayer(0);

                playedCount++;
                int percent = playedCount * 100 / stepCount;
                playPercent = "P" + percent + "%";
				
                logLine(downloadPercent + " " + playPercent + " " + totalDuration);
                			    
                showPlayer(0);

                logLine("player: 0 is playing ..." + playedCount);
                startWorker();
            }
        }catch (Exception e){
            showError(e);
        }catch (OutOfMemoryError e){
            showError(new Exception("OutOfMemoryError"));
        }
    }

    private void logLine(String msg)
    {
        logBuffer.append(msg + "\n");
    }

    /**
     * Builds a Player on a stream over buffer, so buffer must hold the chunk just read. Any old
     * Player in the slot is closed first to free its resources. Each failing stage throws its own
     * message to the caller.
     */
    private void prefetchPlayer(int idx) throws Exception{
        logLine("preFetch: " + idx);
        try{
            ByteArrayInputStream di = new ByteArrayInputStream(buffer);
			
            if(players[idx] != null){
                players[idx].close();
                players[idx] = null;
            }

            logLine(contentType);
            players[idx] = Manager.createPlayer(di, contentType);
        }catch(Exception ex){
            throw new Exception("Can't createPlayer."); 
        }

        try{
            players[idx].realize();
        }catch(Exception ex){
            throw new Exception("Can't realize.");
        }

        try{
            players[idx].prefetch();      
        }catch(Exception ex){
            throw new Exception("Can't prefetch.");
        }

        try{
	    // getDuration reports microseconds, so 12,500,000 gives 12 seconds, and an unknown
	    // duration of -1 gives 0. A failure here only shows an error, and the Player is still
	    // used.
	    int duration = (int)(players[idx].getDuration()/1000000);
            logLine("duration: " +  players[idx].getDuration() + " " + duration);
            totalDuration += duration;
	}catch(Exception e){
            showError(new Exception("Can't getDuration!"));
        }
    }

    /**
     * Shows the full log with the given message in the INFO form.
     */
    public final void showLog(String message)
    {
        infoScreen.deleteAll();
        infoScreen.append(logBuffer.toString() + "\n" + message);
        StreamingVideo.display.setCurrent(infoScreen);
    }

    /**
     * The header's time is split from totalDuration; 3725 seconds gives 01:02:05. It also shows KB
     * read and prog, the count of chunks read so far.
     */
    private void showPlayer(int idx){
        int kb = bytesLoaded/1024;
        String kbLoaded = kb + "KB";
        int prog = currentStep -1 ; 
	
        String info = "";
        int hour = totalDuration / 3600;
        int minute = (totalDuration - hour * 3600) / 60;
        int second = totalDuration - hour * 3600 - minute * 60;
        info += padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second);
        info += " " + kbLoaded + " " + prog + "/" + stepCount;
        			
        // A new PlayerScreen is built for every chunk shown.
        playerScreen = new PlayerScreen(previous, players[idx], this, info); 
		
        StreamingVideo.display.setCurrent(playerScreen); 
        playerScreen.show();

        // Progress is saved as the start part for the next session. Once it reaches stepCount (for
        // example, 10 of 10), it is stored as "1" so a finished video restarts from the beginning.
        if(saveProgress){
	        String savedProg = "" + prog;
                if(prog >= stepCount){
                    savedProg = "1";
                }
	        StreamingVideo.saveSettings(title, source, playTime, fileSize, stepsText, savedProg);
	}
    }

    /**
     * Opens the source and leaves input at the length field of chunk currentStep. A file source
     * relies on CardScreen.cardConnection already being set; a null there ends in the error
     * screen.
     */
    private void openStream(){
        try{
            System.gc();
            Runtime.getRuntime().gc();
	    logLine(mediaUrl);
            if(source.equals("LocalFile")){
                InputStream in = getClass().getResourceAsStream(mediaUrl);
                input = new DataInputStream(in);
            }else if (source.startsWith("file:///")){
                fileConnection = CardScreen.cardConnection;
                input = fileConnection.openDataInputStream();
            }else{
                httpConnection = (HttpConnection)Connector.open(mediaUrl);
                httpConnection.setRequestMethod(HttpConnection.GET);
                httpConnection.setRequestProperty("Connection","Keep-Alive");
                httpConnection.setRequestProperty("Accept","video/3gpp");
                httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
				
                // getResponseCode sends the request; any status other than 200 stops the load with
                // an error naming the code.
                int responseCode = httpConnection.getResponseCode();

                if (responseCode != HttpConnection.HTTP_OK){
                    throw new Exception("HTTP Response Code = " + responseCode + " when loading " + mediaUrl);
                }
		
                input = httpConnection.openDataInputStream();
            }
            input.readInt();
            int totalStepCount = input.readInt();
            if(stepCount != totalStepCount){
                throw new Exception("Error: " + stepCount
                    + " != " + totalStepCount);
            }

            for(int i = 1;i<currentStep;i++){
                int size = input.readInt();
                input.skipBytes(size);
            }
        }catch (Exception e){
            showError(e);
        }catch (OutOfMemoryError e){
            showError(new Exception("OutOfMemoryError"));
        }
    }

    /**
     * Reads one length-prefixed chunk. A negative length, or one larger than the whole heap, is
     * rejected before any allocation. Every failure, including a short stream, is rethrown as an
     * IOException prefixed "readData(): ".
     */
    private void readData() throws IOException{
        try{
 	    int size = input.readInt();
            if(size < 0 || size > Runtime.getRuntime().totalMemory()){
                throw new IOException("Invalid chunk size: " + size);
            }
            // Dropped and collected before the new array is allocated, so the old chunk does not
            // also need room unless a Player still holds it.
            buffer = null;
            logLine("FMB: " + (Runtime.getRuntime().freeMemory()/1024) + "KB");
            System.gc();
            Runtime.getRuntime().gc();
            logLine("FMA: " + (Runtime.getRuntime().freeMemory()/1024) + "KB");

            buffer = new byte[size];
            input.readFully(buffer, 0, size);
            logLine(title + "-" + currentStep + ": " + size);
            // Uses currentStep before the worker increments it; chunk 3 of 10 gives "D30%".
            int percent = (currentStep)*100/stepCount;
            downloadPercent = "D" + percent + "%";
            logLine(downloadPercent + " " + playPercent + " " + totalDuration);
            bytesLoaded += size;
        }catch(Exception e){
            throw new IOException("readData(): " + e);
        }
    }

    /**
     * Replaces the INFO form's content with the message; its OK command then releases the players
     * and returns.
     */
    private void showError(Exception e)
    {
        String msg = e.toString();
        infoScreen.deleteAll();
        infoScreen.append(msg);
        logLine(msg);
        StreamingVideo.display.setCurrent(infoScreen);
    }

    /**
     * Package-level accessors below let PlaybackTask read and change this player's state from its
     * own thread.
     */
    static int getCurrentStep(VideoPlayer player)
    {
        return player.currentStep;
    }

    static int getTotalSteps(VideoPlayer player)
    {
        return player.stepCount;
    }

    static boolean markStopped(VideoPlayer player, boolean value)
    {
        player.stopped = true;
        return true;
    }

    static boolean setLoaded(VideoPlayer player, boolean value)
    {
        player.loaded = value;
        return value;
    }

    static void readDataFor(VideoPlayer player) throws IOException
    {
        player.readData();
    }

    static int incrementStep(VideoPlayer player)
    {
        // Returns the value before the increment; PlaybackTask ignores it.
        return player.currentStep++;
    }

    static boolean isEndReached(VideoPlayer player)
    {
        return player.endReached;
    }

    static boolean markEndReached(VideoPlayer player, boolean value)
    {
        player.endReached = true;
        return true;
    }

    static boolean isSinglePlayer(VideoPlayer player)
    {
        return player.singlePlayer;
    }

    static void advanceStep(VideoPlayer player)
    {
        player.advance();
    }

    static int getCurrentPlayer(VideoPlayer player)
    {
        return player.currentPlayer;
    }

    static void prefetchFor(VideoPlayer player, int index) throws Exception
    {
        player.prefetchPlayer(index);
    }

    static void reportError(VideoPlayer player, Exception error)
    {
        player.showError(error);
    }
}
