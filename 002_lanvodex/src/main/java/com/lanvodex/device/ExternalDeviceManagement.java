/*
 * Polls on one background thread, first after one second and then three seconds after each run
 * ends. It looks for camera entries under Config.linuxSysDev and for COM ports that have
 * disappeared. Cameras are rescanned only when the number of entries changes. A rescan resets
 * camera status, then creates or updates a record for each Pi or USB camera through CameraService.
 * It then compares connected camera UUIDs with the previous scan and reports each change. Vanished
 * COM ports lead to PrinterService disconnecting their active printers. The static count and sets
 * carry state from one run to the next.
 */
package com.lanvodex.device;

import com.lanvodex.Config;
import com.lanvodex.monitor.CameraService;
import com.lanvodex.monitor.Monitor;
import com.lanvodex.printer.Printer;
import com.lanvodex.printer.PrinterService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ExternalDeviceManagement {
    private static final Logger logger = Logger.getLogger(ExternalDeviceManagement.class);
    /**
     * A single thread runs every tracking pass in turn, so the static state below is never touched
     * by two passes at once.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private static final int CAM_TASK_INTERVAL = 3; // 3 seconds
    /**
     * Starts at 0, so the first run scans whenever the directory has any entries.
     */
    private static int numCameras = 0;
    private static Set<String> prevConnectedCams = new HashSet<>();
    private static Set<String> prevComPorts = new HashSet<>();

    public static void monitorExternalDevices() {
        // Catching Throwable keeps the task scheduled, because an exception escaping a periodic
        // task stops all its later runs. A throw from trackCameras skips the COM-port check for
        // that run only.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                trackCameras();
                trackComPortDisconnections();
            } catch (Throwable e) {
                logger.error("", e);
            }
        }, 1, CAM_TASK_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * Track disconnections of COM ports from 3D printers.
     * Retrieves current COM ports from the system and compares them with the previous set.
     * If there are disconnected printers, disconnect them with the PrinterService.
     */
    private static void trackComPortDisconnections() {
        PrinterService printerService = new PrinterService();
        Set<String> currComPorts = new HashSet<>(printerService.getAllComPorts());
        // After this, prevComPorts holds only the ports that were present last run but are gone
        // now. For example, previous {A,B} and current {B,C} leave {A}.
        prevComPorts.removeAll(currComPorts);

        try {
            // check against the vanished COM ports to find which printer is disconnected
            List<Printer> printers = printerService.getActivePrintersOnComPorts(prevComPorts);
            // The catch wraps the whole loop, so a throw for one printer skips the remaining
            // printers in this run.
            for (Printer printer : printers) {
                printerService.disconnectPrinter(printer.getPrinterUUID());
            }
        } catch (Throwable e) {
            logger.error("", e);
        }
        // The snapshot is replaced even if a disconnect failed, so each vanished port is handled
        // once. On the first run the previous set is empty and nothing is disconnected.
        prevComPorts = currComPorts;
    }

    private static void trackCameras() throws IOException, SQLException {
        // Scan the directory if the number of connected cameras is changed
        String sysDev = Config.linuxSysDev;
        File dir = new File(sysDev);
        File[] directoryListing = dir.listFiles();
        // A missing or unreadable directory counts as zero entries.
        int count = directoryListing == null ? 0 : directoryListing.length;
        // Only the count is compared, so replacing one camera with another between runs causes no
        // rescan.
        if (count != numCameras ) {
            scanConnectedCamsAndSaveDB();
            // The count is stored only after the scan succeeds, so a scan that throws is retried
            // on the next run.
            numCameras = count;
        }
    }
    private static void scanConnectedCamsAndSaveDB() throws IOException, SQLException {
    	CameraService cameraService = new CameraService();
    	// Status is reset before the loop. Records created in the loop carry the status
    	// "connected".
    	cameraService.resetCameraStatus();
        String sysDev = Config.linuxSysDev;
        File dir = new File(sysDev);
        File[] directoryListing = dir.listFiles();
        ArrayList<String> folderList = new ArrayList<>();
        ArrayList<String> uniqueInfoList = new ArrayList<>();
        if (directoryListing != null) {
            // Sorting gives a fixed order, so cameras with the same VID+PID get the same suffixes
            // on every scan.
            Arrays.sort(directoryListing);
            for (File child : directoryListing) {
            	// Only entry names of exactly six characters are examined; for example, video0
            	// passes and video10 does not.
            	if(child.getName().length()==6) {
                	File videoFolder = new File(sysDev+"/"+child.getName()+"/device");
                	// An entry with no device subfolder is treated as a Pi camera under the single
                	// key "pi". A second such entry updates that record instead of creating
                	// another.
                	if(!videoFolder.exists()) {
                		System.out.println(child.getName()+ " is Pi camera");
                		if(cameraService.checkIfExist("pi") == null) {
                			cameraService.create(new Monitor(UUID.randomUUID().toString(),"pi",child.getName(),"pi","",
                					ReadTxtFile(sysDev+"/"+child.getName()+"/name"),"connected"));
                			System.out.println(child.getName()+ " <<<<<<<<pi doesn't exist>>>>>>");
                		}else {
                			cameraService.updateScannedCamera("pi", child.getName());
                			System.out.println(child.getName()+ " <<<<<<<<pi exist>>>>>>");
                		}
                		System.out.println("###############"+child.getName()+ " is Pi camera");
                	}else {
                        File[] underDevice = new File(sysDev+"/"+child.getName()+"/device/").listFiles(new FilenameFilter() {
                    		@Override
                    		public boolean accept(File dir, String name) {
                        		File file = new File(dir,name);
                        		return file.getName().toLowerCase().startsWith("media");
                    		}
                        });
                        // Only one camera is registered per distinct media* folder, even when
                        // several entries point to it. An entry without one registers none.
                        if(underDevice.length > 0 && !folderList.contains(underDevice[0].getName())) {
                        	folderList.add(underDevice[0].getName());
                        	//unique ID comes from VID and PID
                            File sysDir = new File(sysDev+"/"+child.getName()+"/device/input/");
                        	// The vendor and product IDs are read from the first entry under the
                        	// input folder.
                        	File PID = new File(sysDir.listFiles()[0]+"/id/product");
                        	File VID = new File(sysDir.listFiles()[0]+"/id/vendor");
                        	BufferedReader brVID = new BufferedReader(new FileReader(VID));
                        	String lineVID = brVID.readLine();
                        	brVID.close();
                        	System.out.println("VID = "+ lineVID);
                        	BufferedReader brPID = new BufferedReader(new FileReader(PID));
                        	String linePID = brPID.readLine();
                        	brPID.close();
                        	System.out.println("PID = "+ linePID);
                        	
                        	
                        	String uniqueInfoWebCamProcessed;
                        	// The key is the vendor text followed directly by the product text.
                        	String uniqueInfoWebCam = lineVID+linePID;
                        	// Repeated keys get the number of earlier copies as a suffix: the
                        	// first camera with key K is stored as K, the second as K_1, the third
                        	// as K_2.
                        	if(!uniqueInfoList.contains(uniqueInfoWebCam)) {
                        		uniqueInfoWebCamProcessed = uniqueInfoWebCam;
                        		uniqueInfoList.add(uniqueInfoWebCam);
                        	}else {
                        		uniqueInfoWebCamProcessed = uniqueInfoWebCam+"_"+
                        				stringOccurenceCounterInArrayList(uniqueInfoList, uniqueInfoWebCam);
                        		uniqueInfoList.add(uniqueInfoWebCam);
                        	}
                        	// A known key only has its entry name updated. An unknown key gets a
                        	// new record with a random UUID and type "usb".
                        	if(cameraService.checkIfExist(uniqueInfoWebCamProcessed) == null) {
                    			System.out.println(child.getName()+ " <<<<<<<<webcam doesn't exist>>>>>>");
                    			System.out.println("uniqueInfoWebCamProcessed = "+uniqueInfoWebCamProcessed + " , ReadTxtFile = "+ReadTxtFile(sysDev+"/"+child.getName()+"/name"));
                    			cameraService.create(new Monitor(UUID.randomUUID().toString(),uniqueInfoWebCamProcessed,child.getName(),"usb",""
                    					,ReadTxtFile(sysDev+"/"+child.getName()+"/name"),"connected"));
                        	}else {
                    			System.out.println(child.getName()+ " <<<<<<<<webcam exist>>>>>>");
                        		cameraService.updateScannedCamera(uniqueInfoWebCamProcessed, child.getName());
                        	}
                        	System.out.println("###############"+child.getName() + " has " + underDevice.length 
                    		+ " subfolders and the one is " +underDevice[0].getName());
                    	}
                	}
            	}
            }
            
            // get the latest camera list to track which camera just connect / disconnect
            Set<String> currConnectedCams = new HashSet<>();
            // The UUIDs connected now are compared with the previous scan in both directions. For
            // example, previous {a,b} and current {b,c} report c as newly connected and a as newly
            // disconnected. Both cases use reportInfoCamera.
            for(Monitor cam : cameraService.getConnectedCameras())
                currConnectedCams.add(cam.getCameraUUID());

            // found new cameras
            Set<String> newlyConnected = new HashSet<>(currConnectedCams);
            newlyConnected.removeAll(prevConnectedCams);
            for(String camUUID : newlyConnected)
                cameraService.reportInfoCamera(camUUID);

            // found disconnections
            Set<String> newlyDisconnected = new HashSet<>(prevConnectedCams);
            newlyDisconnected.removeAll(currConnectedCams);
            for(String camUUID : newlyDisconnected)
                cameraService.reportInfoCamera(camUUID);

            // The previous set is replaced only when the directory was readable. When it was not,
            // the old set is kept for the next comparison.
            prevConnectedCams = currConnectedCams;
        } else {
            System.out.println("not a directory");
        }
    }
    
    /**
     * Counts exact matches of searchString in the list. It returns 0 for an empty list or an empty
     * search string.
     */
    private static int stringOccurenceCounterInArrayList(ArrayList<String> array, String searchString) {
    	int count = 0;
        if(array.size()==0 || searchString.equals("") || searchString==null) {
        	System.out.println("empty ArrayList or array");
        	return count;
        }else {
        	for(String curVal : array) {
        		if(curVal.equals(searchString)) {
        			count++;
        		}
        	}
        	return count;
        }
    }

    /**
     * Reads the whole file into memory in 1 KB chunks and decodes it with the platform default
     * charset. Any trailing newline in the file is kept in the result.
     */
    private static String ReadTxtFile(String FileName) throws IOException {
    	BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(FileName));
    	ByteArrayOutputStream memStream = new ByteArrayOutputStream();
    	byte[] buffer = new byte[1024];
    	int len = 0;
    	
    	while((len = bufferedInputStream.read(buffer)) != -1){
    		memStream.write(buffer,0,len);
    	}
    	
    	byte[] data = memStream.toByteArray();
    	bufferedInputStream.close();
    	memStream.close();
    	bufferedInputStream.close();
    	return new String(data);
    }


}
