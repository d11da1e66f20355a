/*
 * Summarizes variable-neighbourhood-search subproblem experiment CSVs into one summary CSV per
 * experiment folder. main picks the root folder, and for each direct subfolder gathers matching
 * CSVs through searchForCSVFiles. It then repoints the logback output to that subfolder's summary
 * file and logs a header plus one row per CSV. The row holds the instance, config, count of rows
 * with positive deviation, maximum deviation and average runtimes.
 */
package at.syvefen.NgMPPS;

import at.syvefen.csv.CsvReader;
import at.syvefen.csv.Row;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Summarizer {

	public static String FOLDER = "./resources/Experiments/";
	public static String EXPERIMENT_MANAGER_FILE_KEY = "EXPERIMENT_MANAGER_FILE";
	public static String CURRENT_LOGGER_KEY = "CURRENT_LOGGER";
	public static String EXPERIMENT_MANAGER_APPENDER_KEY = "EXPERIMENT_MANAGER_APPENDER";
	
	public static void main(String[] args)
	{
		// With the default, this checks "./resources/ExperimentsLocal", which replaces the default
		// when present; a single argument still overrides both.
		if(new File(FOLDER.substring(0, FOLDER.length()-1) + "Local").exists())
		{
			FOLDER = FOLDER.substring(0, FOLDER.length()-1) + "Local";
		}
		
		if(args.length == 1)
		{
			FOLDER = args[0];
			FOLDER = FOLDER.replace("\\", "/");
			if(!new File(FOLDER).isDirectory())
			{
				System.out.println("INVALID EXP FOLDER");
				return;
			}
		}
		
		LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
		JoranConfigurator jc = new JoranConfigurator();
		jc.setContext(lc);
    	
		for(File subfilefolder : new File(FOLDER).listFiles())
		{
			if(subfilefolder.isDirectory())
			{
				List<File> csvOnly = new ArrayList<>();
				
				searchForCSVFiles(subfilefolder, csvOnly);
				if(csvOnly.size() > 0)
				{
					// The context is reset and reconfigured from logback.xml for every subfolder,
					// so the properties below redirect the logger to that subfolder's own
					// Summary.csv.
					lc.reset();
					lc.putProperty(CURRENT_LOGGER_KEY, EXPERIMENT_MANAGER_APPENDER_KEY);
					lc.putProperty(EXPERIMENT_MANAGER_FILE_KEY, subfilefolder.getAbsolutePath() +"/"+ subfilefolder.getName() + "Summary.csv");
				  
					
					try {
		                URL logback = Summarizer.class.getClassLoader().getResource("logback.xml");
		                jc.doConfigure(logback);
		            } catch (JoranException e) {
		                e.printStackTrace();
		            }
					Logger log = LoggerFactory.getLogger(Summarizer.class);
					
					log.warn(";Instance;VNSconfig;deltaU;maxDeviation;Runtime DP; Runtime VNS;");
					
					for(File csvFile : csvOnly)
					{
						try
						{
							CsvReader reader = new CsvReader(csvFile, CsvReader.HEADER);
							
							String[] header = reader.getHeaders();
							
							// The config is the text after the first colon of the eleventh header
							// column; with no colon, indexOf gives -1 and the whole header is
							// kept.
							String config = header[10];
							config = config.substring(config.indexOf(':')+1, config.length());
							
							int rowCounter = 0;
							int deltaU = 0;
							double maxDeviation = 0;
							long sumDPTime = 0;
							long sumVNSTime = 0;

							for(Row row : reader) 
							{
								rowCounter++;
								
								String DPtimeStr = row.get("DPruntime");
								String VNStimeStr = row.get("averageVNSruntime");
								String percentageStr = row.get("percentage");
								
								long DPtime = Long.parseLong(DPtimeStr);
								long VNStime = Long.parseLong(VNStimeStr);
								
								// Parses German-formatted numbers, e.g. "1.234,5%" becomes
								// "1234.5" and then 1234.5.
								percentageStr = percentageStr.replace("%", "");
								percentageStr = percentageStr.replace(".", "");
								percentageStr = percentageStr.replace(",", ".");
								double percentage = Double.parseDouble(percentageStr);

								sumDPTime += DPtime;
								sumVNSTime += VNStime;
								
								if(percentage > maxDeviation) maxDeviation = percentage;
								// deltaU counts rows whose deviation is strictly positive;
								// all-zero files give 0 and a maxDeviation of 0.
								if(percentage > 0) deltaU++;
							}
							
							if(rowCounter > 0)
							{
								// Integer division truncates, e.g. a DP sum of 10 over 3 rows
								// gives 3.
								long avgDPTime = sumDPTime/rowCounter;
								long avgVNSTime = sumVNSTime/rowCounter;
								
								String instance = csvFile.getName();
								int firstIndex = instance.indexOf('-');
								int secondIndex = instance.indexOf('-', firstIndex +1);
								int thirdIndex = instance.indexOf('-', secondIndex +1);
								
								// The instance is the text between the second and third hyphen of
								// the file name, e.g. "a-b-c-d.csv" gives "c".
								instance = instance.substring(secondIndex+1, thirdIndex);
								instance = ExperimentManagerSubProblems.getBaseName(instance);
								
								
								StringBuilder sb = new StringBuilder();
								 // Formats in German style with grouping and two decimals, e.g.
								 // 1234.5 becomes "1.234,50", matching the input format.
								 Formatter formatter = new Formatter(sb, Locale.GERMANY);
								 formatter.format("%1$,.2f", maxDeviation);
								 
								 String maxDeviationStr = formatter.toString();
								 formatter.close();
								
								log.warn(";" + instance + ";" + config + ";" + deltaU + ";" + maxDeviationStr + ";" + avgDPTime + ";" + avgVNSTime + ";");
								
								
								
							}else log.error("No rows found in the VNS .csv file");
							
						}catch (Exception e){
							// A bad file is reported and skipped, and the loop goes on with the
							// next CSV.
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	public static void searchForCSVFiles(File root, List<File> csvOnly) 
	{
	    // Collects files recursively, keeping only names that end in ".csv" and contain both
	    // "variableneighbourhoodsearch" and "subproblem", case-insensitively.
	    if(root == null || csvOnly == null) return;
	    
	    if(root.isDirectory())
	    {
	        for(File file : root.listFiles())
	        {
	        	searchForCSVFiles(file, csvOnly);   
	        }
	    }else if(root.isFile() && root.getName().toLowerCase().endsWith(".csv")
	    		&& root.getName().toLowerCase().contains("variableneighbourhoodsearch")
	    		&& root.getName().toLowerCase().contains("subproblem")){
	    	
	        csvOnly.add(root);
	    }
	}
}
