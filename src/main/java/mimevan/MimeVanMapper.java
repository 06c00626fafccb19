/*
 * Turns each scanned HBase row into mesh vertices. A cell becomes an MR_MeshPoint key with a count
 * of 1 when its qualifier is a 'cXXXXXX_'-style prefix followed by an 8-byte node id and its value
 * holds three 8-byte doubles. Cells that do not fit this layout are skipped, and the reducer
 * merges equal points.
 */
package mimevan;

import java.io.IOException;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class MimeVanMapper  extends TableMapper<MR_MeshPoint, IntWritable>{

	
	/**
	 * Finds the prefix's '_' at index 7, or else at the first '_' in the qualifier, then reads the
	 * next 8 bytes as a big-endian node id. Returns null for a qualifier shorter than 9 bytes, one
	 * with no '_', or one with fewer than 8 bytes after it, and for a value shorter than the 24 bytes
	 * of x, y and z. For "c000003_" plus 8 id bytes, the id starts at index 8.
	 */
	MR_MeshPoint getMeshVertexFromCell( Cell cell )
	{		
		byte[] qualifier = CellUtil.cloneQualifier(cell);
		byte[] raw_xyz = CellUtil.cloneValue(cell);
		
		// qualifier format: c000003_0000000000001104
		if ( qualifier.length<9 ) {
			return null;
		}
		
		// Search the position of the last character ('_') of the prefix 'cXXXXXX_'
		int found=-1;
		if ( qualifier[7] != '_' ) {
			for (int idx=0;idx<qualifier.length;idx++) {
				if (qualifier[idx]=='_') {
					found=idx;
					break;
				}
			}
		}
		else
			found=7;
			
		if ( found== -1 ) {
			return null;
		}
		
		if ( qualifier.length<found+1+8 ) {
			return null;
		}
		
		// Read the node id
		long node_id = Bytes.toLong( qualifier, found+1);

		// Read the coordinates
		if ( raw_xyz.length<24 ) {
			return null;
		}
		double x = Bytes.toDouble(raw_xyz);
		double y = Bytes.toDouble(raw_xyz,8);
		double z = Bytes.toDouble(raw_xyz,16);
		
		return new MR_MeshPoint(node_id, x, y, z);		
	}
	
	
	/**
	 * Writes one vertex for each well-formed cell of the row; the scan's column-prefix filter has
	 * already limited the cells to the requested mesh.
	 */
	@Override
	public void map(ImmutableBytesWritable row_key, Result value, 
				    Mapper.Context context) throws InterruptedException, IOException 
    {	    
		boolean write_output=false;
		int item_count=0;
	    int map_count=1;
		if ( value.advance() ) 
		{			
			write_output=true;
			MR_MeshPoint mv = getMeshVertexFromCell(value.current());
			if( mv != null )
				context.write( mv, new IntWritable(1) );
							
			item_count++;
				 			
			while( value.advance() )
			{
				mv = getMeshVertexFromCell(value.current() );
				if( mv != null )
					context.write( mv, new IntWritable(1) );								
				
				item_count++;						
			}
		}
	}
}
