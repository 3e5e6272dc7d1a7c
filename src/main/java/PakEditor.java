/*
 * Edits either a .dat list of strings or the records inside one entry of a .pak archive. It reads
 * from Midlet.di and writes the whole file back to filePath. loadDat shows one text field per
 * string. loadPak reads the header and every block into memory and lists the .bin entries.
 * Choosing an entry decodes its block into text fields. Saving re-encodes those fields, replaces
 * that block, shifts later offsets by the change in length, and rewrites the header and all
 * blocks. The fields array and currentIndex carry state from display to save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class PakEditor implements CommandListener
{
	/**
	 * Editors of the form shown last; saving reads them in the order they were filled.
	 */
	private TextField[] fields;
	private String[] dataNames;
	/**
	 * Raw bytes of each entry, indexed like dataNames, offsets and sizes.
	 */
	private byte[][] blocks;
	private List binList;
	private Form pakForm;
	private Form datForm;
	private String defaultBinName;
	private String selectedName;
	private String filePath;
	private Command backCommand;
	private Command listBackCommand;
	private Command saveCommand;
	/**
	 * Entry count from the PAK header, written back unchanged on save.
	 */
	private int intRes;
	private int datCount;
	private int recordCount;
	private int baseOffset;
	private int[] offsets;
	private int[] sizes;
	/**
	 * Set by findData; names the block that the pak form edits and that saving replaces.
	 */
	private int currentIndex;
     
	public PakEditor(String filePath)
	{
		this.filePath = filePath;
		backCommand = new Command("Назад", Command.CANCEL, 0);
		// A separate object with the same label, so commandAction can tell "back to bin list" from
		// "back to browser".
		listBackCommand = new Command(backCommand.getLabel(), Command.CANCEL, 0);
		saveCommand = new Command("Сохранить", Command.OK, 0);
		defaultBinName = "ff.bin";
	}
     
	public final void loadDat()
	{
		datForm = new Form("DAT");
        try
        {
        	// DAT layout: an int count, followed by that many UTF strings.
        	datCount = Midlet.di.readInt();
        	
        	fields = new TextField[datCount];
        	
        	for(int i = 0; i < datCount; i++)
        	{
        		fields[i] = new TextField("", Midlet.di.readUTF(), 1000, TextField.ANY);
        		datForm.append(fields[i]);
        	}
        	
        	Midlet.di.close();
        }
        catch(IOException e)
        {
        	Midlet.Alert(e.getMessage());
        	return;
        }
        
        datForm.addCommand(saveCommand);
        datForm.addCommand(backCommand);
        datForm.setCommandListener(this);
        Midlet.dsp.setCurrent(datForm);
	}
     
	public final void loadPak()
	{
		binList = new List("Bin..", List.IMPLICIT);
		sizes = null;
        try
        {
        	// Header: base offset, entry count, then name, offset and size per entry
        	baseOffset = Midlet.di.readShort();
        	// The count is a short in the header and also sizes the offsets and sizes arrays.
        	dataNames = new String[intRes = Midlet.di.readShort()];
            offsets = new int[intRes];
            sizes = new int[intRes];
            for(int i = 0; i < intRes; i++)
            {
                dataNames[i] = Midlet.di.readUTF();
                // Only .bin entries are offered for editing, but every entry is kept so the file
                // can be rewritten whole.
                if(dataNames[i].endsWith(".bin"))
                	binList.append(dataNames[i], null);
                
                int offset = Midlet.di.readInt();
                // Offsets are kept absolute. Saving subtracts baseOffset again, so with base 10
                // and a stored 40, the array holds 50 and 40 is written back while no block before
                // it changes length.
                offsets[i] = offset + baseOffset;
                sizes[i] = Midlet.di.readShort();
            }
            blocks = new byte[offsets.length][];
            // Blocks are read back to back in entry order right after the header; the stored
            // offsets are not used to seek.
            for(int i = 0; i < sizes.length; i++)
            {
                blocks[i] = new byte[sizes[i]];
                Midlet.di.readFully(blocks[i]);
            }

            Midlet.di.close();
        }
        catch(IOException e)
        {
        	Midlet.Alert(e.getMessage());
        	return;
        }
        
        binList.addCommand(backCommand);
        binList.setCommandListener(this);
        Midlet.dsp.setCurrent(binList);
	}
     
	/**
	 * Linear search by name. Besides returning the block, it stores the block's index in
	 * currentIndex for the later save, and it returns null if no name matches.
	 */
	private byte[] findData(String pakData)
	{
		if(dataNames != null)
			for(int i = 0; i < dataNames.length; i++)
				if(dataNames[i].equals(pakData))
				{
					currentIndex = i;
					return blocks[i];
				}

		return null;
	}
     
	public final void commandAction(Command command, Displayable displayable)
	{
		if(command == listBackCommand)
		{
			Midlet.dsp.setCurrent(binList);
			return;
		}
		// An implicit List sends SELECT_COMMAND when an entry is chosen.
		if(command == List.SELECT_COMMAND)
		{
			selectedName = binList.getString(binList.getSelectedIndex());
            pakForm = new Form(selectedName);
            try
            {
            	DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(findData(selectedName)));
            	// Block layout: an int record count, then for each record five UTF strings and,
            	// except in ff.bin, two signed bytes.
            	recordCount = dataInput.readInt();
            	// Each record has 5 strings; files other than ff.bin add 2 numeric bytes
            	int i = recordCount * (!selectedName.equals(defaultBinName) ? 7 : 5);
            	// With 3 records in a file other than ff.bin, this gives 21 fields: indices 0 to 4
            	// are strings, 5 and 6 are bytes, 7 to 11 are strings, and so on.
            	fields = new TextField[i];
            	int j = 0;
            	for(int k = 0; k < recordCount; k++)
            	{
            		for(int counter = 0; counter < 5; counter++, j++)
            		{
            			fields[j] = new TextField("", dataInput.readUTF(), 1000, TextField.ANY);
                    	pakForm.append(fields[j]);
            		}
            		if(!selectedName.equals(defaultBinName))
	            	{
	            		for(int counter = 0; counter < 2; counter++, j++)
				    	{
				    		// Each byte is shown as a signed decimal from -128 to 127.
				    		fields[j] = new TextField("", String.valueOf(dataInput.readByte()), 1000, TextField.NUMERIC);
				    		pakForm.append(fields[j]);
				    	}
	            	}
            	}
            	dataInput.close();
            }
            catch(Exception e)
            {
            	Midlet.Alert(e.getMessage());
            	return;
            }
            pakForm.addCommand(saveCommand);
            pakForm.addCommand(listBackCommand);
            pakForm.setCommandListener(this);
            Midlet.dsp.setCurrent(pakForm);
		}
		// Returns from the DAT form or the bin list to the browser list.
		if(command == backCommand)
		{
			Midlet.dsp.setCurrent(Midlet.mdl.m_list);
			return;
		}
		
		// Reaching here on a form means save was pressed, since both back commands returned above.
		if(displayable == datForm)
	        try
	        {
	            // Opened read-write by default. The old file is deleted and recreated so that no
	            // old bytes remain past the new end.
	            FileConnection fileconnection = (FileConnection)Connector.open(filePath);

	            if(fileconnection.exists())
	                fileconnection.delete();
	            fileconnection.create();
	            DataOutputStream dataOutput = fileconnection.openDataOutputStream();

	            dataOutput.writeInt(datCount);
	            for(int j = 0; j < datCount; j++)
	                dataOutput.writeUTF(fields[j].getString());

	            dataOutput.close();
	            fileconnection.close();
	            Midlet.Alert("DAT успешно изменен!");
	            
	            
	        }
	        catch(IOException ioexception)
	        {
	            Midlet.Alert(ioexception.getMessage());
	        }
        else if(displayable == pakForm)
        {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(baos);
        	try
        	{
        		// Fields are encoded in the same order the select branch read them, so field
        		// indices line up with the block layout.
        		dataOutput.writeInt(recordCount);
        		int idx = 0;
        		for(int i = 0; i < recordCount; i++)
        		{
        			for(int counter = 0; counter < 5; counter++, idx++)
        				dataOutput.writeUTF(fields[idx].getString());
                	
            		if(!selectedName.equals(defaultBinName))
	            	{
	            		for(int counter = 0; counter < 2; counter++, idx++)
				    	{
				    		// writeByte keeps only the low 8 bits, so 200 is stored as -56. An
				    		// empty field throws NumberFormatException, which is caught below
				    		// before the file is opened.
				    		dataOutput.writeByte(Integer.parseInt(fields[idx].getString()));
				    	}
	            	}
        		}
        		
        		dataOutput.close();
        		
        		// The entries after this one move by the change in its length.
        		for(int i = currentIndex + 1; i < offsets.length; i++)
        			offsets[i] += baos.size() - blocks[currentIndex].length;
        		blocks[currentIndex] = baos.toByteArray();
        		
        		baos.close();

        		FileConnection fc = (FileConnection)Connector.open(filePath);
        		if(fc.exists())
        			fc.delete();
        		fc.create();
        		
	            DataOutputStream dos = fc.openDataOutputStream();
	            
	            // The header is written in the same layout that loadPak reads.
	            dos.writeShort(baseOffset);
	            dos.writeShort(intRes);
	            for(int i = 0; i < intRes; i++)
	            {
	                dos.writeUTF(dataNames[i]);
	                dos.writeInt(offsets[i] - baseOffset);
	                // Each size is the length of the block written for it.
	                dos.writeShort(blocks[i].length);
	            }
	            // Blocks follow in entry order with no gaps, matching how loadPak reads them back.
	            for(int i = 0; i < sizes.length; i++)
	            {
	                dos.write(blocks[i]);
	            }

	            dos.close();
	            fc.close();
	            Midlet.Alert("PAK успешно изменен!");

        	}
        	catch(IOException ioexception)
	        {
	            Midlet.Alert(ioexception.getMessage());
	        }
        	catch(NumberFormatException e)
        	{
        		Midlet.Alert(e.getMessage());
        	}
        	
        }
	}
}
