import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

   public Image screenImage;
   public static Graphics bufferGraphics;
   public static GameCanvas instance;
   public static boolean paused;
   public static Image logoImage;
   public static Image backgroundImage;
   private boolean needsClear = true;

   public final void tick() {
      this.getGameTime();
      updateChannels();
      drawSoftKeys();
      this.flushFrame();
   }

   public final void flushFrame() {
      this.repaint();
      this.serviceRepaints();
   }

   public final void paint(Graphics graphics) {
      if(this.needsClear) {
         graphics.setClip(0, 0, 128, 128);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, 128, 128);
         this.needsClear = false;
      }

      if(this.screenImage != null) {
         graphics.drawImage(this.screenImage, 0, 0, 0);
      }
   }

   public GameCanvas() throws IOException {

      Command okCommand = new Command("", Command.OK, 1);
      this.addCommand(new Command("", Command.SCREEN, 2));
      this.addCommand(okCommand);
      this.setCommandListener(this);
      instance = this;
   }

   public final void hideNotify() {
      pendingKeys = 0;
      paused = true;
      markAllStop();
      updateChannels();
   }
   
   public static PMMIDlet midlet = null;

   public final void startGame(PMMIDlet midletApp) {
   	  
      midlet = midletApp;
      
      Thread thread = new Thread(this);
      thread.setPriority(Thread.NORM_PRIORITY);
      thread.start();
   }

   public static Image[] loadingFrames = new Image[4];
   public static int[] dotOffsets = new int[]{4, 0, 0, 7, 8, 7};
   public static int[] dotSequence = new int[]{0, 1, 2, 1, 2, 0, 2, 0, 1};
   public static int dotIndex = 0;
   public static long lastDotTime = 0L;

   public static final void drawLoading() {
   
      if (loadingFrames[2] == null) {
         return;
      }

      long currentTime;
      if ((currentTime = System.currentTimeMillis()) - lastDotTime < 200L) {
         return;
      }
      
      lastDotTime = currentTime;
      
      Screen.graphics.setClip(0, 0, 128, 128);
      
      resetBackground(false);
            
      String text;
      
      int textWidth = measureText(text = "   " + Screen.texts[13] + "   ", 1);
      
      int startX = (128 - textWidth) / 2;
      
      drawText(-1000, 53, text, 1);

      for (int i = 0; i < dotOffsets.length; i += 2) {
         Screen.graphics.drawImage(loadingFrames[dotSequence[dotIndex]], dotOffsets[i] + (startX - 17), dotOffsets[i + 1] + 50, 0);
         Screen.graphics.drawImage(loadingFrames[dotSequence[dotIndex]], dotOffsets[i] + (startX + textWidth), dotOffsets[i + 1] + 50, 0);
         dotIndex += 1;
         if (dotIndex > dotSequence.length - 1) {
            dotIndex = 0;
         }
      }

      instance.tick();
   }

   public static final void resetBackground(boolean redraw) {
   
      if (redraw) {
         drawBackground(true);
         backgroundImage = null;
      } else {
         backgroundImage = null;
      }
      selectSoftKey(-1, -1);
   }

   public static final void stopAll() {
      markAllStop();
      updateChannels();
      midlet.quit();
   }

   public final void run() {

      screenImage = Image.createImage(128, 128);
      bufferGraphics = screenImage.getGraphics();
      
      while(bufferGraphics == null) {
        try {Thread.sleep(300);} catch(Exception ignored) {;}
      }
      
      drawGraphics = bufferGraphics;
      bufferGraphics.setColor(0, 0, 0);
      bufferGraphics.fillRect(0, 0, 128, 128);
      
      seedRandom(0);
      
      System.gc();
      System.gc();
      
      Screen.start(bufferGraphics);
      
      midlet.quit();
   }

   private static int channelCount;
   private static int currentChannel;
   private static int midiCount;
   private static int sampledCount;
   private static long lastSoundTime;
   private static int[] loopCounts;
   private static boolean[] wantPlay;
   private static boolean[] wantStop;
   private static boolean[] justLoaded;
   private static int[] volumes;
   private static int[] soundTypes;
   private static String[] soundNames;
   private static int loadedCount;
   private static Player[] wavPlayers;
   private static Player[] midiPlayers;

   public static final void allocateChannels(int count) {
      int i = 0;
      channelCount = count;
      wantPlay = new boolean[count];
      wantStop = new boolean[count];
      justLoaded = new boolean[count];
      volumes = new int[count];
      loopCounts = new int[count];
      soundTypes = new int[count];
      currentChannel = -1;
      wavPlayers = new Player[count];
      midiPlayers = new Player[count];
      midiCount = 0;
      sampledCount = 0;
      soundNames = new String[count];

      for(i = 0; i < channelCount; ++i) {
         wantPlay[i] = false;
         wantStop[i] = false;
         justLoaded[i] = false;
         volumes[i] = 5;
         loopCounts[i] = 1;
         soundTypes[i] = 999;
         wavPlayers[i] = null;
         midiPlayers[i] = null;
      }

   }

   public static final void restartSounds() {
      if(!soundEnabled) {
         return;
      }
      int i = 0;

      for(i = 0; i < channelCount; ++i) {
         stopChannel(i, true);
      }
      for(i = 0; i < channelCount; ++i) {
         releaseChannel(i);
      }

   }

   public static final int loadSound(int channel, String name, int type, int reserved) {

      if(isChannelLoaded(channel)) {
         return -2;
      }
      if(channel >= channelCount) {
         return -3;
      }
      if(name == null) {
         return -1;
      }

      if(pendingFlush) {
         Flusher.flush();
      }

      soundTypes[channel] = type;
      if(!name.equals(soundNames[channel])) {
         soundNames[channel] = name;
      }

      String anchor = "";

      if(loadedCount >= 1) {
         return -4;
      }

      Player player = null;

      try {

         InputStream audioStream;

         if(type == 6) { // WAV
            audioStream = anchor.getClass().getResourceAsStream("/" + name + ".wav");
            wavPlayers[channel] = Manager.createPlayer(audioStream, "audio/x-wav");
            player = wavPlayers[channel];
         }

         if(type == 7) { // AMR
            audioStream = anchor.getClass().getResourceAsStream("/" + name + ".amr");
            wavPlayers[channel] = Manager.createPlayer(audioStream, "audio/amr");
            player = wavPlayers[channel];
         }

         if(type == 8) { // MP3
            audioStream = anchor.getClass().getResourceAsStream("/" + name + ".mp3");
            wavPlayers[channel] = Manager.createPlayer(audioStream, "audio/mp3");
            player = wavPlayers[channel];
         }

         if(type == 2) { // SP-MIDI
            audioStream = anchor.getClass().getResourceAsStream("/" + name + ".mid");
            midiPlayers[channel] = Manager.createPlayer(audioStream, "audio/sp-midi");
            player = midiPlayers[channel];
         }

         if(type == 1) { // MIDI
            audioStream = anchor.getClass().getResourceAsStream("/" + name + ".mid");
            midiPlayers[channel] = Manager.createPlayer(audioStream, "audio/midi");
            player = midiPlayers[channel];
         }

         player.realize();
         while(player.getState() != Player.REALIZED) {
             try {Thread.sleep(30);} catch(Exception ignored) {;}
         }

         ++loadedCount;
         justLoaded[channel] = true;
         if(type == 1 || type == 2) {
            if(midiCount < 1) {
               return 0;
            }
            return 0;
         } else if(type == 6 || type == 7 || type == 8) {
            if(sampledCount < 1) {
               return 0;
            }
            return 0;
         } else {
            return -2;
         }
      } catch (Exception ex) {
         (new StringBuffer()).append(name).append(" - load failed").toString();
         if(player != null) {
            player.close();
            wavPlayers[channel] = null;
            midiPlayers[channel] = null;
            soundTypes[channel] = 999;
            soundNames[channel] = "";
         }
         return -1;
      }
   }

   public static final void releaseChannel(int channel) {
      Player player = null;
      if(wavPlayers[channel] != null) {
         player = wavPlayers[channel];
         --sampledCount;
      }

      if(midiPlayers[channel] != null) {
         player = midiPlayers[channel];
         --midiCount;
      }

      if(player != null) {
         player.close();
         while(player.getState() != Player.CLOSED) {
             try {Thread.sleep(30);} catch(Exception ignored) {;}
         }
         midiPlayers[channel] = null;
         wavPlayers[channel] = null;
         --loadedCount;
      }

   }

   public static final boolean isChannelLoaded(int channel) {
      if(wavPlayers[channel] != null) {
         return true;
      }
      if(midiPlayers[channel] != null) {
         return true;
      }
      return false;
   }

   public static final boolean isChannelPlaying(int channel, int type) {

      if(!soundEnabled) {
         return false;
      }
      boolean playing = false;
      
      if((type == soundTypes[channel] || type == -1) && wantPlay[channel]) {
         return true;
      }
      if(type == 6 || type == 7 || type == 8 || type == -1) {
         if(wavPlayers[channel] != null) {
            playing = wavPlayers[channel].getState() == Player.STARTED;
         }
      }

      if(type == 1 || type == 2 || type == -1) {
         if(midiPlayers[channel] != null) {
            playing = midiPlayers[channel].getState() == Player.STARTED;
         }
      }

      return playing;
   }

   public static final boolean tryPlay(int channel, int loops) {

      if(!soundEnabled) {
         return true;
      }
      if((System.currentTimeMillis() - lastSoundTime) < 100L) {
         return false;
      }
      
      lastSoundTime = System.currentTimeMillis();

      if(isChannelPlaying(channel, -1)) {
         return false;
      }
      
      int playingCount = 0;

      if(soundTypes[channel] == 6 || soundTypes[channel] == 7 || soundTypes[channel] == 8) {

         for(int i = 0; i < channelCount; ++i) {
            if(isChannelPlaying(i, soundTypes[i])) {
               ++playingCount;
            }
         }

         if(playingCount >= 1) {
            return false;
         }

      }

      wantPlay[channel] = true;
      loopCounts[channel] = loops;
      
      return true;
   }

   public static final void markAllStop() {
      if(!soundEnabled) {
         return;
      }
      int i = 0;

      for(i = 0; i < channelCount; ++i) {
         wantStop[i] = true;
      }

   }

   private static void stopChannel(int channel, boolean checkState) {
      Player player;
      
      if(midiPlayers[channel] != null) {
         player = midiPlayers[channel];
      } else {
         player = wavPlayers[channel];
      }

      try {
         if(player != null) {
            try {
               if(checkState) {
                  if(player.getState() == Player.STARTED) {
                     player.stop();
                     player.setMediaTime(0L);
                  }
               } else {
                  player.stop();
                  player.setMediaTime(0L);
               }
            } catch (IllegalStateException ignored) {
            }
         }
      } catch (MediaException ignored) {
      }
   }

   public static final void updateChannels() {

      if(soundEnabled && wantPlay != null) {

         for(int channel = 0; channel < channelCount; ++channel) {
            if(wantStop[channel]) {
               wantStop[channel] = false;
               stopChannel(channel, false);
               if(soundTypes[channel] != 0) {
                  releaseChannel(channel);
               }
               if(currentChannel == channel) {
                  currentChannel = -1;
               }
            }

            if(wantPlay[channel]) {
               if(currentChannel != -1) {
                  if(channel != currentChannel) {
                     stopChannel(currentChannel, false);
                     wantPlay[currentChannel] = false;
                     if(soundTypes[currentChannel] != 0) {
                        releaseChannel(currentChannel);
                     }

                     currentChannel = -1;
                  }
               } else {

                  int other = 0;

                  for(other = 0; other < channelCount; ++other) {
                     if(other != channel) {
                        stopChannel(other, false);
                        if(soundTypes[other] != 0) {
                           releaseChannel(other);
                        }

                        wantPlay[other] = false;
                     }
                  }

                  int stillPlaying = 1;

                  // wait until every other channel has stopped
                  while(stillPlaying != 0) {
                     stillPlaying = 0;

                     for(other = 0; other < channelCount; ++other) {
                        if(other != channel && isChannelPlaying(other, -1)) {
                           stillPlaying = 1;
                           break;
                        }
                     }
                     try {Thread.sleep(5L);} catch(Exception ignored) {;}
                  }
               }
            }

            if(!isChannelLoaded(channel)) {
               if(soundTypes[channel] == 0 || !wantPlay[channel]) {
                  continue;
               }
               boolean savedFlush = pendingFlush;
               pendingFlush = false;
               loadSound(channel, soundNames[channel], soundTypes[channel], 0);
               pendingFlush = savedFlush;
            }

            Player player;
            if(midiPlayers[channel] != null) {
               player = midiPlayers[channel];
            } else {
               player = wavPlayers[channel];
            }

            if(justLoaded[channel]) {
               justLoaded[channel] = false;
            } else if(wantPlay[channel]) {
               wantPlay[channel] = false;

               try {
                  if(player != null && player.getState() != Player.STARTED) {
                     player.setLoopCount(loopCounts[channel]);
                     player.start();
                     currentChannel = channel;
                  }
               } catch (MediaException ignored) {
               }
            }
         }

      }
   }

   public static boolean soundEnabled = true;
   public static int entrySize;
   public static DataInputStream bfcStream = null;
   public static boolean pendingFlush = false;
   public static int streamPos = -1;
   public static int openedBank = -1;
   public static int currentFileIndex = -1;
   public static boolean inMemory;
   public static byte[][] fileCache;
   public static int memPos = 0;
   public static short[] fileIds;
   public static byte[] fileFlags;
   public static int[] fileOffsets;
   public static byte[] fileBanks;
   public static int[] fileSizes;
   public static int fileCount;
   private static int crcPolynomial = 0x1021;
   private static int[] crcTable = new int[256];

   public static final int findFile(short id) {//PMFile_fileNumber

      for(int i = 0; i < fileCount; ++i) {
         if(fileIds[i] == id) {
            return i;
         }
      }

      (new StringBuffer()).append("WARNING! SkeletonCanvas.PMFile_fileNumber: Unable to find file ").append(formatFileId(id)).append(" in the bfc. Check /res/bfc.log to make sure the file is in the build.").toString();
      return -1;
   }

   public static final void allocateFileSlots(int count) {
      fileCache = new byte[count][];
      inMemory = false;
   }

   public static final void cacheFile(int slot) {

      try {
         currentFileIndex = slot;
         inMemory = true;
         memPos = 0;
         fileCache[slot] = new byte[entrySize];
         int read = 0;

         int offset = 0;
         for(int remaining = entrySize; remaining > 0; remaining -= read) {
            read = bfcStream.read(fileCache[slot], offset, remaining);
            offset += read;
         }

         // files stored at the same place share the cached bytes
         for(int i = 0; i < fileCount; ++i) {
            if(i != slot && fileOffsets[i] == fileOffsets[slot] && fileBanks[i] == fileBanks[slot]) {
               fileCache[i] = fileCache[slot];
            }
         }
         streamPos += entrySize;
      } catch (Exception ex) {
         (new StringBuffer()).append("Exception::").append(ex.toString()).toString();
      }
   }

   public static final void loadFileTable() {

      openedBank = -1;
      streamPos = 0;

      initCrcTable();
      try {
         String path = "/head.bfc";
         bfcStream = new DataInputStream(path.getClass().getResourceAsStream(path));
         int count = fileCount = bfcStream.readUnsignedShort();
         fileIds = new short[count];
         fileFlags = new byte[count];
         fileOffsets = new int[count];
         fileBanks = new byte[count];
         fileSizes = new int[count];

         for(int i = 0; i < count; ++i) {
            fileIds[i] = (short)bfcStream.readUnsignedShort();
            fileFlags[i] = bfcStream.readByte();
            fileOffsets[i] = bfcStream.readUnsignedByte() << 16 | bfcStream.readUnsignedByte() << 8 | bfcStream.readUnsignedByte();
            fileBanks[i] = (byte)bfcStream.readUnsignedByte();
            fileSizes[i] = entrySize = (bfcStream.readUnsignedByte() << 16 | bfcStream.readUnsignedByte() << 8 | bfcStream.readUnsignedByte());
         }

      } catch (Exception ex) {
         (new StringBuffer()).append("").append(ex.toString()).toString();
      }

      allocateFileSlots(fileCount);
   }

   public static final void initCrcTable() {
    for(int i = 0; i < 256; ++i) {
      int v = 0;
      int c = i << 8;
      for(int j = 0; j < 8; j++) {
        v = ((v ^ c) & 0x8000) != 0 ? ((v << 1) ^ crcPolynomial) : v << 1;
        c <<= 1;
        v &= 0xffff;
      }
      crcTable[i] = v;
    }
  }

  public static final short crc16(String data) {

    int crc = 0xffff;
    for(int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      byte h = (byte)(c >> 8);
      int a = ((crcTable[(h ^ ((crc >> 8) & 0xff)) & 0xff] ^ ((crc << 8) & 0xffff)) & 0xffff);
      byte l = (byte)(c & 0xff);
      crc = ((crcTable[(l ^ ((a >> 8) & 0xff)) & 0xff] ^ ((a << 8) & 0xffff)) & 0xffff);
    }
    return (short)(crc & 0xffff);
  }

  public static final byte[] readFileBytes(String name) {//PMFile_fileToByteArray
    return readFileBytesById(crc16(name));
  }
  
  public static final byte[] readFileBytesById(short id) {//PMFile_fileToByteArray

    if(!seekToFile(id)){
      (new StringBuffer()).append("WARNING! SkeletonCanvas.PMFile_fileToByteArray: Unable to find file ").append(formatFileId(id)).append(" in the bfc. Check /res/bfc.log to make sure the file is in the build.").toString();
      return null;
    }

    byte[] bytes = new byte[entrySize];
    readBytes(bytes, 0, entrySize);

    return bytes;
  }

  public static final byte[] getFileBytes(short id) {
  
    int fileIndex = findFile(id);
    
    if(fileCache[fileIndex] != null)
      return fileCache[fileIndex];
      
    return readFileBytesById(id);
  }  
  
  public static final short[] readShortsByName(String name) {//PMFile_fileToShortArray
    return readShortsById(crc16(name));
  }
  
  public static final short[] readShortsById(short id) {//PMFile_fileToShortArray

    if(!seekToFile(id)){
      (new StringBuffer()).append("WARNING! SkeletonCanvas.PMFile_fileToShortArray: Unable to find file ").append(formatFileId(id)).append(" in the bfc. Check /res/bfc.log to make sure the file is in the build.").toString();
      return null;
    }
    
    short[] values = new short[entrySize / 2];
    for(int i = 0; i < values.length; i++) {
       values[i] = readS16();
    }
    return values;
  }

  public static final boolean openFileByName(String name) {//PMFile_openFile
    short id = crc16(name);
    boolean rv =seekToFile(id);
    if(rv) return true;

    try {
      (new StringBuffer()).append("WARNING! SkeletonCanvas.PMFile_openFile(): Failed to open file ").append(name).append(" from the bfc. Trying to open it in the jar file.").toString();
      InputStream stream;
      if((stream = name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString())) == null) {
        return false;
      } else {
         bfcStream = new DataInputStream(stream);
         openedBank = -1;
         return true;
      }
    } catch (Exception ex) {
      (new StringBuffer()).append("ERROR! SkeletonCanvas.PMFile_openFile: File not found in jar [").append(name).append("].").toString();
      return false;
    }
  }

  public static final boolean sameFile(String first, String second) {
    return sameBankAndOffset(crc16(first), crc16(second));
  }
  
  public static final boolean sameBankAndOffset(short first, short second) {
    int firstId = findFile(first);
    int secondId = findFile(second);

    return (fileBanks[firstId] == fileBanks[secondId] && fileOffsets[firstId] == fileOffsets[secondId]);
  }        

  public static final short[] findSiblingFiles(short id) {

   int count = 0;
   int index = findFile(id);

   int i;
   for(i = 0; i < fileCount; ++i) {
      if(fileBanks[index] == fileBanks[i] && fileOffsets[index] == fileOffsets[i]) {
         ++count;
      }
   }

   int found = 0;
   short[] siblings = new short[count];

   for(i = 0; i < fileCount; ++i) {
      if(fileBanks[index] == fileBanks[i] && fileOffsets[index] == fileOffsets[i]) {
         siblings[found] = fileIds[i];
         ++found;
      }
   }

   return siblings;
  }
  
  public static final String formatFileId(short id) {

    String hex = Integer.toHexString(id).toUpperCase();
    if(hex.length() > 4) {
      hex = hex.substring(hex.length() - 4);
    }

    while(hex.length() < 4) {
      hex = new StringBuffer().append("0").append(hex).toString();
    }

    return new StringBuffer().append("0x").append(hex).toString();
  }

  public static final boolean seekToFile(short id) { //PMFile_fileOpen

    if(pendingFlush) {
      Flusher.flush();
    }

    currentFileIndex = findFile(id);
    memPos = 0;
    inMemory = false;
  
    if(currentFileIndex >= 0 && (fileCache[currentFileIndex] != null)) {
      entrySize = fileSizes[currentFileIndex];
      inMemory = true;
      return true;
    }
    if(currentFileIndex != -1) {
    
      entrySize = fileSizes[currentFileIndex];
      if(openedBank != fileBanks[currentFileIndex] || streamPos > fileOffsets[currentFileIndex]) {
        try {
          if(bfcStream != null) {
            closeBfc();
          }
          bfcStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(fileBanks[currentFileIndex]).append(".bfc").toString()));
          skipBytes(fileOffsets[currentFileIndex]);
          openedBank = fileBanks[currentFileIndex];
          streamPos = fileOffsets[currentFileIndex];
          if((fileFlags[currentFileIndex] >= 0) && (fileCache[currentFileIndex] == null)) {
            cacheFile(currentFileIndex);
          }
          
          return true;
            
        } catch (Exception ex) {
          (new StringBuffer()).append("ERROR! SkeletonCanvas.PMFile_fileOpen: Exception caught. ").append(ex).toString();
          return false;
        }
        
      } else {
        skipBytes(fileOffsets[currentFileIndex] - streamPos);
        if((fileFlags[currentFileIndex] >= 0) && (fileCache[currentFileIndex] == null)) {
          cacheFile(currentFileIndex);
          
          return true;
        }
        return true;
      }
    }
   return false;  
  }

  public static final void skipBytes(int amount) {

    if(inMemory){
      memPos += amount;
    } else{
      streamPos += amount;
      try {
        while(amount > 0) {
           long skipped = bfcStream.skip(amount);
           amount -= skipped;
        }
      } catch (Exception ignored) {
      }
    }
  }

  public static final byte[] readBytes(byte[] buf, int offset, int len) {

    if(inMemory) {
        System.arraycopy(fileCache[currentFileIndex], memPos, buf, offset, len);
        memPos += len;
        return buf;
    } else {
        streamPos += len;
        int read = 0;

        try {
           while(len > 0) {
              read = bfcStream.read(buf, offset, len);
              len -= read;
              offset += read;
           }
           return buf;
        } catch (Exception ex) {
           return null;
        }
    }
  }

  public static final int readU16() {

    if(inMemory) {
       int value = ((fileCache[currentFileIndex][memPos] & 255) << 8 | fileCache[currentFileIndex][memPos + 1] & 255);
       memPos += 2;
       return value;
    } else {
      streamPos += 2;

      try {
       return bfcStream.readUnsignedShort();
      } catch (Exception ex) {
       return -1;
      }
    }
  }
  
  public static final short readS16() {
    if(inMemory) {
       short value = (short)(fileCache[currentFileIndex][memPos] << 8 | fileCache[currentFileIndex][memPos + 1] & 255);
       memPos += 2;
       return value;
    } else {
      streamPos += 2;

      try {
         return bfcStream.readShort();
      } catch (Exception ex) {
         return -1;
      }
    }
  }

  public static final int readU8() {

    if(inMemory) {
       int value = fileCache[currentFileIndex][memPos] & 255;
       ++memPos;
       return value;
    } else {
      streamPos += 1;
      try {
        return bfcStream.readUnsignedByte();
      } catch (Exception ex) {
        return -1;
      }
    }
  }
  
  public static final byte readS8() {

    if(inMemory) {
       byte value = fileCache[currentFileIndex][memPos];
       ++memPos;
       return value;
    } else {
      streamPos += 1;
      try {
         return bfcStream.readByte();
      } catch (Exception ex) {
        return -1;
      }
    }  
  }

  public static final int readInt32() {

    if(inMemory) {
       
       int value = (((fileCache[currentFileIndex][memPos] & 255) << 24) | ((fileCache[currentFileIndex][memPos + 1] & 255) << 16) | ((fileCache[currentFileIndex][memPos + 2] & 255) << 8) | (fileCache[currentFileIndex][memPos + 3] & 255));
       memPos += 4;
       return value;
    } else {
      streamPos += 4;

      try {
        return bfcStream.readInt();
      } catch (Exception ex) {
        return -1;
      }
    }
  }

  public static final void closeBfc() {
  
    try {
      bfcStream.close();
    } catch (Exception ignored) {
    }
    
    bfcStream = null;
    
  }

   //Text drawing//
   private static short[][] charIndex;
   public static int[] glyphWidths;
   public static int[] glyphSpacing;
   public static int[] glyphHeights;
   public static int[] glyphLeading;
   public static short[][] glyphX;
   public static byte[][] charAdvance;
   public static byte[][] glyphRow;
   public static Image[] glyphImages;

   public static final void allocateGlyphs(int size) {
      charIndex = new short[size][];
      glyphWidths = new int[size];
      glyphHeights = new int[size];
      glyphSpacing = new int[size];
      glyphImages = new Image[size];
      glyphLeading = new int[size];
      glyphX = new short[size][];
      charAdvance = new byte[size][];
      glyphRow = new byte[size][];
   }

   public static final void loadFont(int slot, short imageId, short paletteId, short advanceFile, byte defaultAdvance, short charFile, int spacing, int leading) {
      charIndex[slot] = new short[230];
      charAdvance[slot] = new byte[230];
      byte[] advances = readFileBytesById(advanceFile);
      short[] chars = readShortsById(charFile);
      int count = chars.length;
      glyphImages[slot] = loadImage(imageId, paletteId);
      glyphX[slot] = new short[count];
      int row = 0;
      glyphRow[slot] = new byte[count];

      for(short i = 0; i < 230; ++i) {
         charIndex[slot][i] = -1;
         charAdvance[slot][i] = defaultAdvance;
      }

      short rowX = 0;

      // glyphs are laid out left to right, wrapping to a new row at the image width
      for(short i = 0; i < count; ++i) {
         int ch = chars[i] - 30;
         charIndex[slot][ch] = i;
         charAdvance[slot][ch] = advances[i];
         if(rowX + advances[i] > glyphImages[slot].getWidth()) {
            rowX = 0;
            ++row;
         }

         glyphRow[slot][i] = (byte)row;
         glyphX[slot][i] = rowX;
         rowX += advances[i];
      }

      glyphHeights[slot] = glyphImages[slot].getHeight() / (row + 1);
      glyphWidths[slot] = glyphImages[slot].getWidth() / count;
      glyphSpacing[slot] = spacing;
      glyphLeading[slot] = leading;
   }

   public static final void releaseFont() {
      charIndex = null;
      glyphImages = null;
      glyphX = null;
      charAdvance = null;
      System.gc();
   }

   public static final int measureText(String text, int font) {

      if(charAdvance[font] == null) {
         return text.length() * (glyphWidths[font] + glyphSpacing[font]) - glyphSpacing[font];
      } else {
         int total = 0;
         int length = text.length();

         for(int i = 0; i < length; ++i) {
            int ch = text.charAt(i) - 30;
            total += charAdvance[font][ch];
         }

         return total + (length - 1) * glyphSpacing[font];
      }
   }

   public static final int maxCharsInWidth(int width, int font) {
      return (width + glyphSpacing[font]) / (glyphWidths[font] + glyphSpacing[font]);
   }

   public static final int charsFittingFrom(int width, int font, String text, int offset) {

      if(charAdvance[font] == null) {
         return maxCharsInWidth(width, font);
      } else {
         int length = text.length();

         int i;
         for(i = offset; i < length; ++i) {
            int ch = text.charAt(i) - 30;
            if(ch < 0) {
               return i - offset + 1;
            }

            width -= charAdvance[font][ch];
            if(width < 0) {
               break;
            }

            width -= glyphSpacing[font];
         }

         return i - offset;
      }
   }

   public static final int drawFittedText(int x, int y, int width, String text, int font, boolean centered) {

      if(glyphImages[font] == null) {
         return -2;
      } else {
         int clipHeight = drawGraphics.getClipHeight();
         int clipWidth = drawGraphics.getClipWidth();
         int clipX = drawGraphics.getClipX();
         int clipY = drawGraphics.getClipY();
         int textWidth = measureText(text, font);
         drawGraphics.setClip(x, y, width, glyphHeights[font]);
         if(width >= textWidth) {
            if(centered) {
               x += (width - textWidth) / 2;
            }
         } else {
            // text too wide: scroll it back and forth over a 6 second cycle
            int shift;
            if((shift = (int)(System.currentTimeMillis() % 6000L - 3000L)) > 0) {
               shift = -shift;
            }

            if(shift < -2500) {
               shift = -2500;
            }

            if(shift > -500) {
               shift = 0;
            } else {
               shift += 500;
            }

            x += shift * (textWidth - width) / 2000;
         }

         drawText(x, y, text, font);
         drawGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
         return 1;
      }
   }

   public static final int drawWrappedText(int x, int y, int width, int height, String text, int font, int start, int maxIndex, boolean centered) {
      if(glyphImages[font] == null) {
         return -2;
      }

      int textLength = text.length();
      int textIndex = start;
      int bottom = y + height - (glyphHeights[font] + glyphLeading[font] - 1);
      int startLine = 0;
      int firstLine = 1;
      int newlines = 0;

      while(textIndex < textLength && y < bottom) {
         switch(text.charAt(textIndex)) {
         case '\n':
            if(firstLine == 0 && newlines > 0 && (y += glyphHeights[font] + glyphLeading[font]) > bottom) {
               return textIndex;
            }
            ++newlines;
            ++textIndex;
            break;
         case ' ':
            ++textIndex;
            break;
         default:
            newlines = 0;
            startLine = 1;
            break;
         }

         if(startLine != 0) {
            firstLine = 0;
            startLine = 0;
            int fitEnd = textIndex + charsFittingFrom(width, font, text, textIndex);
            if(fitEnd > textLength) {
               fitEnd = textLength;
            }

            int breakIndex = -1;
            int lineEnd;
            for(lineEnd = textIndex; lineEnd < fitEnd; ++lineEnd) {
               if(text.charAt(lineEnd) == '\n') {
                  breakIndex = lineEnd;
                  break;
               }
               if(text.charAt(lineEnd) == ' ') {
                  breakIndex = lineEnd;
               }
            }

            // do not cut a word in the middle if a break point was found
            if(lineEnd < textLength && breakIndex > 0 && text.charAt(lineEnd) != ' ') {
               lineEnd = breakIndex;
            }

            if(lineEnd >= maxIndex) {
               lineEnd = maxIndex;
               textLength = 0;
            }

            if(textIndex > lineEnd) {
               textIndex = lineEnd;
            }

            String lineText = text.substring(textIndex, lineEnd);
            if(centered) {
               drawText(x + (width - measureText(lineText, font)) / 2, y, lineText, font);
            } else {
               drawText(x, y, lineText, font);
            }

            y += glyphHeights[font] + glyphLeading[font];
            textIndex = lineEnd;
         }
      }

      if(textIndex < textLength && text.charAt(textIndex) != ' ') {
         return textIndex;
      } else {
         ++textIndex;
         return textIndex;
      }
   }

   public static final void drawText(int x, int y, String text, int font) {
      if(glyphImages[font] == null) {
         return;
      }

      int clipHeight = drawGraphics.getClipHeight();
      int clipWidth = drawGraphics.getClipWidth();
      int clipX = drawGraphics.getClipX();
      int clipY = drawGraphics.getClipY();
      if(y + glyphHeights[font] < clipY || clipY + clipHeight < y) {
         return;
      }

      int length = text.length();
      // -1000 centres the text on the screen
      if(x == -1000) {
         x = (128 - measureText(text, font)) / 2;
      }

      int drawY = y;
      int drawHeight = glyphHeights[font];
      if(clipY > drawY) {
         drawHeight -= clipY - drawY;
         drawY = clipY;
      }

      if(y + drawHeight > clipY + clipHeight) {
         drawHeight = clipY + clipHeight - drawY;
      }
      
      int penX = x;

      for(int i = 0; i < length; ++i) {
        int cellX;
        
      	int ch = text.charAt(i) - 30;
      	
        if(penX <= 128 && penX + glyphWidths[font] >= 0 && ch >= 0) {
        
            short glyph = charIndex[font][ch];
            if(glyph == -1) {
               if(charAdvance[font] == null) {
                  penX += glyphWidths[font] + glyphSpacing[font];
               } else {
                  penX += charAdvance[font][0] + glyphSpacing[font];
               }
            } else {
               cellX = penX;
               int cellWidth;
               if(charAdvance[font] == null) {
                  cellWidth = glyphWidths[font];
               } else {
                  cellWidth = charAdvance[font][ch];
               }

               int cut;
               if(cellX < clipX || cellX + cellWidth > clipX + clipWidth) {
                  if(cellX + cellWidth < clipX) {
                     penX += cellWidth + glyphSpacing[font];
                     continue;
                  }

                  if(cellX > clipX + clipWidth) {
                     break;
                  }

                  if(cellX < clipX) {
                     cut = clipX - cellX;
                     cellWidth -= cut;
                     cellX += cut;
                  }

                  if(cellX + cellWidth > clipX + clipWidth) {
                     cellWidth = clipX + clipWidth - cellX;
                  }
               }

               drawGraphics.setClip(cellX, drawY, cellWidth, drawHeight);
               if(charAdvance[font] != null) {
                  drawGraphics.drawImage(glyphImages[font], penX - glyphX[font][glyph], y - glyphRow[font][glyph] * glyphHeights[font], 0);
                  penX += charAdvance[font][ch] + glyphSpacing[font];
               } else {
                  drawGraphics.drawImage(glyphImages[font], penX - glyphX[font][glyph], y - glyphRow[font][glyph] * glyphHeights[font], 0);
                  penX += glyphWidths[font] + glyphSpacing[font];
               }
            }
         } else if(ch >= 0) {
            penX += (charAdvance[font] == null ? glyphWidths[font] : charAdvance[font][ch]) + glyphSpacing[font];
         }
      }

      drawGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public static short textFile;
   public static String[] textCache;
   public static byte[] textFlags;
   public static int textCacheKey = -1;
   public static String lastText;

   public static final void setTextFile(short file) {
      resetTextCache();
      textFile = file;
   }
   
   public static final void resetTextCache() {
   
      textCache = null;
      lastText = null;
      textCacheKey = -1;
      
   }

   /**
    * Loads a whole text block (itemNo < 0) or a single item of it into lastText.
    */
   public static final String[] loadTextBlock(int index, int itemNo) {

      if(itemNo >= 0 || index != textCacheKey) {
         if(!seekToFile(textFile)) {
            textCache = null;
            textFlags = null;
         }

         int charWidth = readU8();
         int blockCount = readU8();
         if(index >= blockCount) {
            return textCache;
         }

         skipBytes(index * 2);
         int blockOffset = readU16();
         skipBytes(blockOffset + (blockCount - index - 1) * 2);

         int itemCount = readU16();
         int[] lengths = new int[itemCount];
         if(itemNo < 0) {
            textCache = new String[itemCount];
            textFlags = new byte[itemCount];

            textCacheKey = index;

            for(int i = 0; i < itemCount; ++i) {
               lengths[i] = readU16();
               readU16();
            }
         } else {
            if(itemNo >= itemCount) {
               return textCache;
            }

            skipBytes(itemNo * 4);
            
            lengths[0] = readU16();
            int itemOffset = readU16();
            skipBytes(itemOffset + (itemCount - itemNo - 1) * 4);
         }

         for(int i = 0; i < itemCount; ++i) {
            lengths[i]--;
            char[] chars = new char[lengths[i]];
            int flag;
            if(charWidth == 1) {
               flag = readU8();
               for(int j = 0; j < lengths[i]; ++j) {
                  chars[j] = (char)readU8();
               }
            } else {
               flag = readU16();
               for(int j = 0; j < lengths[i]; ++j) {
                  chars[j] = (char)readU16();
               }
            }

            String value = String.valueOf(chars);
            if(itemNo >= 0) {
               lastText = value;
               break;
            }
            
            textFlags[i] = (byte)flag;
            textCache[i] = value;
         }
         
      }
      return textCache;
   }

   public static final String getText(int textId) {
      if(textCache != null && textCacheKey == (textId >> 16)) {
         return textCache[textId & 0xffff];
      } else {
         loadTextBlock(textId >> 16, textId & 0xffff);
         return lastText;
      }
   }

   // 16.16 fixed-point multiplication
   public static final int fixedMul(int a, int b) {
      return (int)((long)a * b >> 16);
   }

   // 16.16 fixed-point division
   public static final int fixedDiv(int a, int b) {
      return (int)(((long)a << 16) / b);
   }

   //Menu/events - scrolling backgrounds printing text and buttons
   public static int bgOffsetX = 0;
   public static int bgOffsetY = 0;
   public static boolean fastScroll = false;
   public static long nextScrollTime = 0L;
   
   public static boolean showTitle = true;
   public static int titleY = 0;
   public static int titleRising = 1;
   public static int titlePhase = 0;
   public static int titleSpeed = 0;

   public static final Image loadImageByName(String imageFile, String paletteFile) {
      return loadImage(crc16(imageFile), crc16(paletteFile));
   }
   
   public static final Image loadImage(short imageId, short paletteId) {

      byte[] imageData;
      Image rv;
     
      if((imageData = getFileBytes(imageId))[0] == -119 && imageData[1] == 80) {
         // PNG file
         rv = Image.createImage(imageData, 0, imageData.length);
      } else {
         // raw image with a separate palette
         byte[] png;
         rv = Image.createImage(png = wrapRawImage(imageData, paletteId), 0, png.length);
      }
      System.gc();
      try {Thread.sleep(10L);} catch(Exception ignored) {;}
      return rv;
   }

   public static final void drawBackground(boolean frozen) {
      bufferGraphics.setClip(0, 0, 128, 128);

      if(backgroundImage == null) {
         backgroundImage = loadImage((short)24003, (short)-28656);
      }

      int width = backgroundImage.getWidth();
      int height = backgroundImage.getHeight();
      int x = 0;
      int y = 0;
      if(!frozen && nextScrollTime < System.currentTimeMillis()) {
         nextScrollTime = System.currentTimeMillis() + 45L;
         --bgOffsetX;
         --bgOffsetY;
         if(bgOffsetX < -width) {
            bgOffsetX = -1;
		 }
         if(bgOffsetY < -height) {
            bgOffsetY = -1;
		 }
      }

      // tile the image over the whole screen
      while(y < 128 + height) {
		while(x < 128 + width){
		  bufferGraphics.drawImage(backgroundImage, x + bgOffsetX, y + bgOffsetY, 0);
          x += width;
        }
		 x = 0;
		 y += height;
      }

   }
   
   public static final void drawTitle() {
      setFrameDelay(40);
      drawBackground(fastScroll);
      updateTitle();
      bufferGraphics.drawImage(logoImage, 64 - logoImage.getWidth() / 2, Screen.titleOffsetY + (titleY - 128), 0);
      waitFrame();
   }

   public static final void updateTitle() {
      if(logoImage == null) {
         logoImage = loadImage((short)-12832, (short)51);
      }

      if(titleY + titleSpeed < 128 && titleRising == 1) {
         titleY += titleSpeed;
         ++titleSpeed;
         return;
      }

      if(titleY < 128 && titleRising == 1) {
         titleY = 133;
         return;
      }

      titleRising = 0;
      titlePhase = 1;
      if(titleY > 0 && titlePhase == 1 && titleSpeed >= 0) {
         titleY -= titleSpeed;
         titleSpeed -= 2;
         if(titleSpeed % 3 == 0) {
            titleSpeed -= 2;
         }

      } else {
         titleRising = 1;
         titlePhase = 0;
      }
   }
   public static boolean menuLoaded = false;
   public static boolean compactMenu = false;
   public static int pageDepth = 0;
   public static int[] pageStarts;
   public static boolean menuDirty = false;
   
   public static int nextState = 0;

   public static final void ensureMenuLoaded(int state) {
      if(!menuLoaded) {
         loadSet((short)4123);
         menuLoaded = true;
         pageStarts = new int[30];
         pageStarts[0] = 0;
         applyActions(state, getEnterActions(state));
      }
   }

   public static final int processMenuKey(int state) {

      ensureMenuLoaded(state);

      pollKeys();
      if(state >= 0) {
         selectSet(state);
         drawMenu(state);
         
         int selected;
         if((selected = applyActions(state, resolveFrame())) != state) {
            applyActions(state, getLeaveActions(state));
            state = selected;
            if(selected == 255) {
               return -1;
            }

			applyActions(state, getEnterActions(state));
         }
      }

      return state;
   }

   public static final void drawMenu(int state) {
      pendingFlush = false;
      if((state == 0 || state == 1 || state == 2) && !menuDirty) {
         setFrameIndex(Screen.menuChoice);
         menuDirty = true;
      }
      String heading = getSetTitle();

      int logoBottom = 0;
      if(showTitle) {
         drawTitle();
      } else {
         drawBackground(true);
      }
      if(!compactMenu) {
         if(showTitle) {
            logoBottom = logoImage.getHeight() + 23;
         }
      } else {
         int h = 0;
         if(heading == null) {
            h = getFrameCount() * 11;
         } else {
            h = (getFrameCount() + 2) * 11;
         }
         logoBottom = (128 - h) / 2;
      }
      if(isScrollable()) {
         int thisPageEnd = drawWrappedText(2, logoBottom + 5, 124, 128 - logoBottom - 15, getFrameText(0), 0, pageStarts[pageDepth], 99999, true);
         if(thisPageEnd < getFrameText(0).length()) {
            Screen.graphics.drawImage(Screen.arrowDown, 64 - Screen.arrowDown.getWidth() / 2, 128 - Screen.arrowDown.getHeight() - 1, 0);
            if((currentKeys & 64) > 0 && (previousKeys & 64) == 0) {
               ++pageDepth;
               pageStarts[pageDepth] = thisPageEnd;
            }
         }
         if(pageDepth != 0) {
            Screen.graphics.drawImage(Screen.arrowUp, 64 - Screen.arrowUp.getWidth() / 2, 128 - Screen.arrowDown.getHeight() - Screen.arrowUp.getHeight() - 3, 0);
            if((currentKeys & 32) > 0 && (previousKeys & 32) == 0) {
               --pageDepth;
            }
         }
      } else {
         int frameIdx = getFrameIndex();
         if(showTitle) {
            logoBottom = logoImage.getHeight() + 23 + (Screen.titleOffsetY - Screen.titleBaseY);
         }

         int textY = (128 - logoBottom) / 2 + 64 - 11;
         
         String frameText = getFrameText(frameIdx);
         int[] actions = getFrameActions(frameIdx);

         if(heading != null) {
            textY -= 11;
            drawText(-1000, textY - 2, heading, 0);
            textY += 22;
         }

         for(int i = 0; i < actions.length; ++i) {
            if(actionKind(actions[i]) == 2) {
               switch(actionParam(actions[i])) {
               case 0:
                  frameText = new StringBuffer().append(frameText).append("  ").append(arrowLabel(soundEnabled)).toString();
                  break;
               case 3:
                  frameText = new StringBuffer().append(getSaveByte(6) << 24 | (getSaveByte(7) & 255) << 16 | (getSaveByte(8) & 255) << 8 | getSaveByte(9) & 255).append("").toString();
                  break;
               default:
                  break;
               }
            }
         }

         bufferGraphics.setColor(255, 241, 0);
         measureText(frameText, 0);
         int upY = textY + 1;
         int downY = textY + 11 + 1;
         int arrowX = 64 - Screen.arrowUp.getWidth() / 2;
         if(frameIdx > 0) {
            bufferGraphics.drawImage(Screen.arrowUp, arrowX, upY - Screen.arrowUp.getHeight(), 0);
         }

         if(frameIdx < getFrameCount() - 1) {
            bufferGraphics.drawImage(Screen.arrowDown, arrowX, downY + 1, 0);
         }

         drawText(-1000, textY, frameText, 0);
      }

      instance.tick();
   }
   
   /**
    * Runs a list of packed actions and returns the resulting state.
    */
   public static final int applyActions(int state, int[] actions) {
	
      if(actions == null) {
         return state;
      }

      for(int i = 0; i < actions.length; ++i) {
         state = applyAction(state, actionKind(actions[i]), actionParam(actions[i]), actionValue(actions[i]));
      }

      return state;
   }

   /**
    * Runs a single action. Returns the state given by the action, or the current one if none.
    */
   public static final int applyAction(int current, int kind, int param, int value) {

      switch (kind) {
      case 0:
        switch (param) {
        case 0:
          nextState = 1;
		  Screen.startMode = 1;
          return current;
        case 1:
          if(getSaveByte(0) == 0) {
			resetMenu();
			resetTextCache();
			nextState = 1;
          }
          return current;
        case 2:
          if(value == 0) {
			resetMenu();
			resetTextCache();
			nextState = 3;
          }
          return current;
        case 3:
          if(value == 0) {
			resetMenu();
			resetTextCache();
			nextState = 1;
          }
          return current;
        case 6:
			resetMenu();
			resetTextCache();
			nextState = 4;
          return current;
        case 9:
			resetMenu();
			resetTextCache();
			clearCache();
            Screen.freeSprites();
			System.gc();
			System.gc();
			
			Screen.playMusic(Screen.selectedTrack);
			Screen.mode = Screen.nextMode;
			if(Screen.mode != 8) {
			  setGamePaused(false);
			}
			
			paused = false;
			nextState = 5;
          return current;
        case 10:
          if(value == 6) {
            soundEnabled = true;
          } else {
            soundEnabled = false;
          }
          nextState = 1;
		  Screen.startMode = 1;
          return current;
        case 13:
          pageStarts = new int[30];
          pageStarts[0] = 0;
          pageDepth = 0;
          return current;
        case 14:
          if(value == 7) {
			Screen.menuChoice = 0;
			setSaveByte(10, (byte)0);
          }
          if(value == 8) {
			Screen.menuChoice = 1;
			setSaveByte(10, (byte)1);
          }
          if(value == 9) {
			Screen.menuChoice = 2;
			setSaveByte(10, (byte)2);
          }
		  menuDirty = false;
		  setSaveByte(11, (byte)1);
          if(current == 0) {
			Screen.startMode = 0;
          }
          if(current == 1) {
			Screen.startMode = 1;
          }
          return current;
        case 16:
          clearSave();
          return current;
        default:
          return current;
        }
      case 1:
		menuDirty = false;
        return param;
      case 2:
        switch (param) {
        case 0:
		  markAllStop();
		  updateChannels();
		  soundEnabled = !soundEnabled;
          if(soundEnabled) {
			Screen.playMusic(-1);
          }
		  updateChannels();
          return current;
        default:
          return current;
        }
      default:
        return current;
      }
   }

	public static final String arrowLabel(boolean right) {
		return right ? getText(131095) + ">" : "<" + getText(131096);
	}
	
	public static final void resetMenu() {

		releaseFont();
		System.gc();

		System.gc();
		allocateGlyphs(2);
		loadFont(1, (short)4125, (short)-8754, (short)24743, (byte)3, (short)11899, -1, 0);
		menuLoaded = false;
		backgroundImage = null;
		logoImage = null;
		System.gc();
		System.gc();
	}
   
   public static final void clearCache(){
      Screen.cachedImage=null;
      Screen.layerGraphics = null;
      Screen.layerImages = null;
      
      System.gc();
   }
   
   public static byte[] saveData;

   public static final void clearSave() {
      for(int i = 0; i < saveData.length; ++i) {
         saveData[i] = 0;
      }
      setSaveByte(0, (byte)0);
   }

   public static final void loadSaveData() {
      RecordStore store = null;

      try {
         saveData = (store = RecordStore.openRecordStore("GameNfo", true)).getRecord(1);
         if(saveData.length != 13) {
            saveData = null;
         }

         if(saveData == null) {
            saveData = new byte[13];
            saveData[12] = 5;
         }
      } catch (Exception ex) {
         saveData = new byte[13];
         saveData[12] = 5;
      }

      try {
         store.closeRecordStore();
      } catch (Exception ignored) {
         ;
      }
   }

   public static final byte getSaveByte(int index){
      return saveData[index];
   }

   public static final int setSaveByte(int index, byte value){
      
      saveData[index] = value;
      
      try {
         sleep(80L);
         Thread.yield();
      } catch (Exception ignored) {
      }
      
      RecordStore store = null;
      
      try {
         store = RecordStore.openRecordStore("GameNfo", true);
         byte[] existing = null;
         try {
            if(store != null) {
               existing = store.getRecord(1);
            }
         } catch (Exception ex) {
            existing = null;
         }

         if(existing == null) {
            store.addRecord(saveData, 0, saveData.length);
         } else {
            store.setRecord(1, saveData, 0, saveData.length);
         }
      } catch (Exception ignored) {
         ;
      }
      
      try {
         store.closeRecordStore();
      } catch (Exception ignored) {
         ;
      }

      return 1;
   }

   private static int previousSet;
   private static int currentSet;
   private static int frameIndex;
   private static int[][][] frameData;
   private static int[][][] setActions;
   private static int[][] frameTextIds;
   private static byte[][] selectKeySlots;
   private static byte[][] backKeySlots;
   private static int[] backSets;
   private static int[] titleIds;
   private static boolean[] setScrollable;
   public static final void selectSet(int set) {
      currentSet = set;
      if(previousSet != currentSet) {
         frameIndex = 0;
      }
      previousSet = currentSet;
      loadTextBlock(frameTextIds[currentSet][0] >> 16, -1);
   }

   public static final int[] getEnterActions(int set) {
      return setActions[set][0];
   }

   public static final int[] getLeaveActions(int set) {
    return setActions[set][1];
   }
   
   public static final int[] resolveFrame() {
      if((currentKeys & 64) > 0 && (previousKeys & 64) == 0) {// down
         ++frameIndex;
         if(frameIndex >= frameTextIds[currentSet].length) {
            frameIndex = frameTextIds[currentSet].length - 1;
         }
      }

      if((currentKeys & 32) > 0 && (previousKeys & 32) == 0) {// up
         --frameIndex;
         if(frameIndex < 0) {
            frameIndex = 0;
         }
      }

      byte selectSlot = selectKeySlots[currentSet][frameIndex];
      byte backSlot = backKeySlots[currentSet][frameIndex];
      int pressed;
      if((pressed = selectKey(selectSlot, backSlot, true)) == selectSlot && pressed != -1) {
         return frameData[currentSet][frameIndex];
      }
      if(pressed == backSlot && pressed != -1) {
         return new int[]{0x10000 + (backSets[currentSet] << 8)};
      }
      int i;
      int action;
      if((currentKeys & 16) > 0 && (previousKeys & 16) == 0) {// right
         i = 0;

         while(true) {
            if(i >= frameData[currentSet][frameIndex].length) {
               break;
            }

            if((frameData[currentSet][frameIndex][i] & 0xff0000) == 0x20000) {
               action = (frameData[currentSet][frameIndex][i] & 0xffff00) + 1;
               return new int[]{action};
            }

            ++i;
            
           }
      } else if((currentKeys & 8) > 0 && (previousKeys & 8) == 0) {// left
           i = 0;

         while(true) {
            if(i >= frameData[currentSet][frameIndex].length) {
               break;
            }

            if((frameData[currentSet][frameIndex][i] & 0xff0000) == 0x20000) {
               action = (frameData[currentSet][frameIndex][i] & 0xffff00) + 255;
               return new int[]{action};
            }

            ++i;
         }
      }

      return null;
   }

   public static final boolean isScrollable(){
      return setScrollable[currentSet];
   }

   public static final int getFrameIndex() {
      return frameIndex;
   }

   public static final void setFrameIndex(int index) {
      frameIndex=index;
   }

   public static final int getFrameCount(){
      return frameTextIds[currentSet].length;
   }
 
   public static final String getSetTitle() {
      if(titleIds[currentSet] == -1) {
         return null;
      }
      return getText(titleIds[currentSet]);
   }

   public static final String getFrameText(int index) {
      if(index >= 0 && index < frameTextIds[currentSet].length) {
         return getText(frameTextIds[currentSet][index]);
      }
      return "";
   }

   public static final int[] getFrameActions(int index) {
      return frameData[currentSet][index];
   }

   public static final int actionKind(int action) {
      return (action & 0xff0000) >> 16;
   }

   public static final int actionParam(int action) {
      return (action & 0xff00) >> 8;
   }

   public static final int actionValue(int action) {
      int value;
      if((value = action & 255) > 127) {
         value = 254 - value;
      }

      return value;
   }
   
   public static final void releaseFrameData() {
   
      frameData = null;
      setActions = null;
      frameTextIds = null;
      backSets=null;
      setScrollable = null;
      selectKeySlots = null;
      backKeySlots = null;
   }

   /**
   * Loads the menu sets from a file
   */
   public static final void loadSet(short file) {
      seekToFile(file);
      int count;
      
      frameData = new int[count = readU8()][][];
      setActions = new int[count][][];
      frameTextIds = new int[count][];
      selectKeySlots = new byte[count][];
      backKeySlots = new byte[count][];
      
      backSets = new int[count];
      titleIds = new int[count];
      setScrollable = new boolean[count];
      
      for(int i = 0; i < count; ++i) {
         loadSetEntry(i);
      }
   }

   private static void loadSetEntry(int index) {
      int count = readU8();
      frameData[index] = new int[count][];
      frameTextIds[index] = new int[count];
      selectKeySlots[index] = new byte[count];
      backKeySlots[index] = new byte[count];
      setScrollable[index] = readU8() == 1;
      backSets[index] = readU8();
      titleIds[index] = readInt32();
      readU8();

      setActions[index] = new int[2][];
      setActions[index][0] = readIntArray();
      setActions[index][1] = readIntArray();

      for(int i = 0; i < count; ++i) {
         frameTextIds[index][i] = readInt32();
         selectKeySlots[index][i] = readS8();
         backKeySlots[index][i] = readS8();
         frameData[index][i] = readIntArray();
      }

   }

   private static int[] readIntArray() {
      int count = readU8();
      int[] values = new int[count];
      
      for(int i = 0; i < count; ++i) {
         values[i] = readInt32();
      }
      
      return values;
   }

   private static int leftSlot;
   private static int rightSlot;
   
   public static final int selectSoftKey(int leftId, int rightId){
      leftSlot = leftId;
      rightSlot = rightId;
      if((currentKeys & 128) > 0 && (previousKeys & 128) == 0) { // left soft key
         return leftId;
      } else {
         return (currentKeys & 256) > 0 && (previousKeys & 256) == 0 ? rightId : -1;// right soft key
      }
   }
   
   public static final int selectKey(int leftId, int rightId, boolean fireKey){
      leftSlot = leftId;
      rightSlot = rightId;
   
      if((currentKeys & 128) > 0 && (previousKeys & 128) == 0) { // left soft key
          return leftId;
      } else if ((currentKeys & 256) > 0 && (previousKeys & 256) == 0){// right soft key
          return rightId;
      } else if (fireKey && leftId>=0 && (currentKeys & 1) > 0 && (previousKeys & 1) == 0){
          return leftId;
      }
      
      return -1;
   }

	public static final void drawSoftKeys() {

		if (slotImages == null) {
			return;
		}
		if (leftSlot > -1) {
			drawGraphics.drawImage(
					slotImages[leftSlot], 2, 126 - slotHeights[leftSlot], 0);
			leftSlot = -1;
		}
		if (rightSlot > -1) {
			drawGraphics
					.drawImage(slotImages[rightSlot], 126 - slotWidths[rightSlot],
							126 - slotHeights[rightSlot], 0);
			rightSlot = -1;
		}
	}

   public static int[] slotWidths;
   public static int[] slotHeights;
   public static Image[] slotImages;

   public static final void initSlots() {
	   
	  	releaseSlots();
		slotImages = new Image[6];
		slotWidths = new int[6];
		slotHeights = new int[6];
		leftSlot = -1;
		rightSlot = -1;
   }

   public static final void setSlotImage(int slot, Image image) {
	   
      if(slotImages == null)return;
	  if(slot<0 || slot>=slotImages.length)  return;
	  
	 
      slotImages[slot] = image;
      
     
      slotWidths[slot] = image.getWidth();
     
      
      slotHeights[slot] = image.getHeight();
    
   }

   public static final void releaseSlots() {
      slotImages = null;
      slotWidths = null;
      slotHeights = null;
   }
   public static Graphics drawGraphics;

   private static long gameTimeOffset;
   private static long pausedAt;
   private static long lastGameTime;

   public static final void setGameTime(long time) {
      gameTimeOffset = System.currentTimeMillis() - time;
      pausedAt = -1L;
      lastGameTime = gameTimeOffset;
   }

   public static final void setGamePaused(boolean pause) {
      if(pause && pausedAt == -1L) {
         pausedAt = getGameTime();
         return;
      }

      if(pausedAt != -1L) {
         gameTimeOffset = System.currentTimeMillis() - pausedAt;
         lastGameTime = gameTimeOffset;
         pausedAt = -1L;
      }
   }

   public static final long getGameTime() {
      if(pausedAt == -1L) {
         long time;
         // skip gaps longer than a second so the game time does not jump
         if((time = System.currentTimeMillis() - gameTimeOffset) - 1000L > lastGameTime) {
            gameTimeOffset += time - lastGameTime;
            time = System.currentTimeMillis() - gameTimeOffset;
         }

         lastGameTime = time;
         return time;
      } else {
         return pausedAt;
      }
   }
   
   public static final boolean isGamePaused(){
      if(pausedAt== -1L){
         return false;
      }else{
         return true;
      }
   }
   
   
   

	public static final void sleep(long millis) {
        try {Thread.sleep(millis);} catch(Exception e) {}
	}

  public static long frameStart;
  public static long frameNow;
  public static int frameDelay;

	public static final void setFrameDelay(int delayMillis) {
	
		frameDelay = delayMillis;
		frameStart = System.currentTimeMillis();
	}
	
	public static final void waitFrame() {
        frameNow = System.currentTimeMillis();
        
		if(frameNow - frameStart < frameDelay) {
			sleep(frameDelay - (frameNow - frameStart));
		}
	}

   private static long randomSeed;

   public static final void seedRandom(int seed){
      randomSeed = seed;
   }

   public static final int nextRandom() {
      randomSeed = randomSeed * 0x5DEECE66DL + 11L & 0xFFFFFFFFFFFFL;
      return (int)(randomSeed >>> 40);
   }
      
   public static int currentKeys = 0;
   public static int previousKeys = 0;
   public static int pendingKeys = 0;
   public static int tappedKeys = 0;
   public static final short[][] keyMap = new short[][]{{KEY_NUM5, -5}, {KEY_NUM0}, new short[0], {KEY_NUM4, -3}, {KEY_NUM6, -4}, {KEY_NUM2, -1}, {KEY_NUM8, -2}};

   public static final void pollKeys() {
      sleep(5L);
      synchronized(keyMap) {
         previousKeys = currentKeys;
         currentKeys = pendingKeys;
         pendingKeys &= ~tappedKeys;
         tappedKeys = 0;
      }
   }
   
   private static int keyToBit(int keyCode) {
      for(int bit = 0; bit < keyMap.length; ++bit) {
         for(int i = 0; i < keyMap[bit].length; ++i) {
            if(keyCode == keyMap[bit][i]) {
               return 1 << bit;
            }
         }
      }

      return 1048576;
   }

   public final void keyPressed(int keyCode) {
      synchronized(keyMap) {
         pendingKeys |= keyToBit(keyCode);
      }
      super.keyPressed(keyCode);
   }
   
   public final void keyReleased(int keyCode){
      synchronized(keyMap) {
         pendingKeys &= ~keyToBit(keyCode);
      }
      super.keyReleased(keyCode);
   }
  
   public final void commandAction(Command command, Displayable displayable) {
      synchronized(keyMap) {
         if(command.getCommandType() == Command.OK) {
            pendingKeys |= 1;
            tappedKeys |= 1;
            tappedKeys |= 128;
            pendingKeys |= 128;
         }

         if(command.getCommandType() == Command.SCREEN) {
            pendingKeys |= 4;
            tappedKeys |= 4;
            tappedKeys |= 256;
            pendingKeys |= 256;
         }
      }

   }

   public static final void waitForKey(int key, int timeoutMs) {
      long timeout = System.currentTimeMillis() + timeoutMs;
      boolean released = false;

      while(System.currentTimeMillis() < timeout) {
      System.gc();
         sleep(10L);
         pollKeys();

         if(released && (previousKeys & key) > 0 && (currentKeys & key) == 0) {
            return;
         }

         if(!released && (currentKeys & key) == 0 && (previousKeys & key) == 0) {
            released = true;
         }
      }

   }
   // Raw image to PNG conversion

   private static byte[] headerTemplate;
   private static int paletteFlags;
   private static int paletteCount;
   private static int paletteCrc;
   private static byte[] paletteData;

   public static final byte[] wrapRawImage(byte[] rawData, short paletteId) {
      
      if(headerTemplate == null) {
         headerTemplate = readFileBytesById((short)-8473);
      }
      
      setPalette(paletteId);
    
      if((rawData[0] & 3) != 3) {
         return null;
      }
      
      int rawPixelsLength = rawData.length - 18;
      byte[] png = new byte[33 + (12 + paletteCount * 3) + 13 * (paletteFlags & 1) + (12 + rawPixelsLength + 4) + 12];
     

	   int pos = 0;
      // signature and IHDR chunk from the template, with the image's size and CRC
      System.arraycopy(headerTemplate, 0, png, pos, 29);
      System.arraycopy(rawData, 2, png, pos + 18, 2);
      System.arraycopy(rawData, 4, png, pos + 22, 2);
      System.arraycopy(rawData, 6, png, pos + 29, 4);
      // PLTE chunk
      System.arraycopy(intToBytes(paletteCount * 3), 0, png, pos + 33, 4);
      System.arraycopy(headerTemplate, 42, png, pos + 37, 4);
      System.arraycopy(paletteData, 0, png, pos + 41, paletteData.length);
     
	   pos += 41 + paletteData.length;

		System.arraycopy(intToBytes(paletteCrc), 0, png, pos,4);
        pos += 4;

      if((paletteFlags & 1) == 1) {
         System.arraycopy(headerTemplate, 29, png, pos, 13);
         pos += 13;
      }
      
      // IDAT chunk
      System.arraycopy(intToBytes(rawPixelsLength + 4), 0, png, pos,4);
      System.arraycopy(headerTemplate, 46, png, pos + 4, 4);
      System.arraycopy(rawData, 18, png, pos + 8, rawPixelsLength);
      
      int tail = pos + (rawPixelsLength + 8);
      System.arraycopy(rawData, 14, png, tail, 4);
      System.arraycopy(rawData, 10, png, tail+4, 4);
      // IEND chunk
      System.arraycopy(headerTemplate, 52, png, tail + 8, 12);
     
      paletteData = null;
      System.gc();
      
      return png;
   }

   public static final byte[] intToBytes(int value){
      byte[] bytes=new byte[4];

      bytes[0] = (byte)((value >> 24) & 0xFF);
      bytes[1] = (byte)((value >> 16) & 0xFF);
      bytes[2] = (byte)((value >> 8) & 0xFF);
      bytes[3] = (byte)(value & 0xFF);
      
      return bytes;
   }
      

   public static final void setPalette(short paletteId) {
      
      seekToFile(paletteId);
      paletteFlags = readS8();
      paletteCount = 1 + readU8();
      
      paletteCrc = readInt32();   //crc checksum for palette data
      
      paletteData = new byte[paletteCount * 3];
      
      readBytes(paletteData, 0, paletteData.length);
   }
   
}
