/*
 * Decodes one tile picture, MENU_TILE, out of a GRP archive and caches it as a PNG in a
 * caller-supplied directory. load first checks a key made of the archive's canonical path, length
 * and modification time against the stored marker. On a match it decodes the cached PNG. Otherwise
 * it parses the archive's entry table, builds a palette from PALETTE.DAT and scans the .ART
 * entries for the tile. It converts that tile to ARGB pixels and writes both the PNG and the key
 * for the next call.
 */
package com.obnevio.eduke32;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class BloodCmArtwork {
    /**
     * Absolute tile number looked up in every ART entry's start..end tile range.
     */
    private static final int MENU_TILE = 7166;

    private static final class Entry { String name; long offset, size; Entry(String name,long offset,long size){this.name=name;this.offset=offset;this.size=size;} }
    /**
     * Values are little-endian: low byte first, so u32 is the low u16 plus the high u16 shifted by
     * 16.
     */
    private static int u16(RandomAccessFile in) throws Exception { return in.readUnsignedByte() | in.readUnsignedByte()<<8; }
    private static long u32(RandomAccessFile in) throws Exception { return u16(in) | ((long)u16(in))<<16; }
    private static String readMarker(File f) throws Exception {
        // Oversized marker files are not read and can never match the key.
        if (f.length() > 16384) return "";
        byte[] b = new byte[(int)f.length()]; try(DataInputStream in=new DataInputStream(new FileInputStream(f))){ in.readFully(b);}
        return new String(b,java.nio.charset.StandardCharsets.UTF_8);
    }

    static Bitmap load(File grp,File dir){
        if(grp==null||!grp.isFile()) return null;
        File cache, status; String key;
        try{dir.mkdirs(); cache=new File(dir,"header.png"); status=new File(dir,"source.txt");
            // Changing the archive's size or timestamp changes the key and forces a fresh decode.
            key=grp.getCanonicalPath()+":"+grp.length()+":"+grp.lastModified();
            if(cache.isFile()&&status.isFile()&&key.equals(readMarker(status))) return BitmapFactory.decodeFile(cache.getAbsolutePath());
        }catch(Exception e){return null;}
        try(RandomAccessFile in=new RandomAccessFile(grp,"r")){
            byte[] sig=new byte[12]; in.readFully(sig);
            if(!"KenSilverman".equals(new String(sig, java.nio.charset.StandardCharsets.US_ASCII))) return null;
            // The header is 12 signature bytes plus a u32 entry count, followed by one 16-byte
            // record per entry. File data starts right after that table.
            long count=u32(in); if(count<1||count>65536||16+count*16>in.length()) return null;
            List<Entry> entries=new ArrayList<>(); long off=16+count*16;
            for(int i=0;i<count;i++){
                byte[] n=new byte[12]; in.readFully(n); int l=0; while(l<12&&n[l]!=0)l++;
                String name=new String(n,0,l,java.nio.charset.StandardCharsets.US_ASCII).toUpperCase(Locale.ROOT); long s=u32(in);
                // Entry data is packed back to back in table order, so each offset is the previous
                // offset plus its size. Any size running past the end of the file rejects the
                // whole archive.
                if(s>in.length()-off) return null; entries.add(new Entry(name,off,s)); off+=s;
            }
            // 6-bit VGA palette scaled to 8 bits
            int[] pal=null; for(Entry e:entries) if(e.name.equals("PALETTE.DAT")&&e.size>=768){ in.seek(e.offset); pal=new int[256]; for(int i=0;i<256;i++){ int r=Math.min(255,in.readUnsignedByte()*4),g=Math.min(255,in.readUnsignedByte()*4),b=Math.min(255,in.readUnsignedByte()*4); pal[i]=0xff000000|r<<16|g<<8|b;} break; }
            if(pal==null) return null;
            // An ART header is a version that must be 1, a skipped u32, then the first and last
            // tile numbers, a u16 width per tile and then a u16 height per tile. For example,
            // start 7000 and end 7199 gives n=200, with pixel data beginning 16+1600 bytes into
            // the entry.
            for(Entry e:entries){ if(!e.name.endsWith(".ART")||e.size<16) continue; in.seek(e.offset); if(u32(in)!=1) continue; u32(in); long start=u32(in), end=u32(in); if(start>MENU_TILE||end<MENU_TILE||end-start>65535) continue; int n=(int)(end-start+1); if(16+n*8L>e.size) continue; int[] widths=new int[n],heights=new int[n]; for(int i=0;i<n;i++)widths[i]=u16(in); for(int i=0;i<n;i++)heights[i]=u16(in); long p=e.offset+16+n*8L;
                // Pixel blocks of earlier tiles are skipped by summing their width×height. With
                // start 7000 the loop adds 166 blocks and then reads index 166.
                for(int i=0;i<MENU_TILE-start;i++) p+=widths[i]*(long)heights[i]; int w=widths[(int)(MENU_TILE-start)], h=heights[(int)(MENU_TILE-start)]; if(w<1||h<1||w>2048||h>2048||p+(long)w*h>e.offset+e.size) return null;
                // ART tiles are stored column by column
                in.seek(p); byte[] src=new byte[w*h]; in.readFully(src); int[] out=new int[src.length]; for(int ix=0;ix<w;ix++)for(int iy=0;iy<h;iy++)out[iy*w+ix]=pal[src[ix*h+iy]&255]; Bitmap bmp=Bitmap.createBitmap(out,w,h,Bitmap.Config.ARGB_8888);
                // The marker is written after the PNG, so a marker's presence means the PNG write
                // already finished.
                try(FileOutputStream fo=new FileOutputStream(cache)){bmp.compress(Bitmap.CompressFormat.PNG,100,fo);} try(FileOutputStream fs=new FileOutputStream(status)){fs.write(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));} return bmp; }
            return null;
        } catch(Exception e){ return null; }
    }
}
