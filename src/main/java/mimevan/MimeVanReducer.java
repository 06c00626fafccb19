/*
 * Writes each MR_MeshPoint key group once with a null value, so TextOutputFormat prints only the
 * key on each line and repeated vertices collapse into one.
 */
package mimevan;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.Reducer;

public class MimeVanReducer extends Reducer<MR_MeshPoint, IntWritable, MR_MeshPoint, IntWritable>{
	
	@Override
	public void reduce( MR_MeshPoint key, Iterable<IntWritable> lst_value,
		                Context context ) throws InterruptedException, IOException 
		{													    		    
			context.write( key, null	);			
		}
}
