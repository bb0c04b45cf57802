/*
 * Loads a packed sprite sheet from a byte array and draws its modules, frames and attachment boxes
 * through MIDP Graphics. load reads the size, attachment, box, frame-entry and sequence tables in
 * a fixed order. It then either patches palette 0 into an embedded PNG to build one sheet image,
 * or keeps per-module compressed pixels and prebuilds images through renderPalette,
 * getModuleImage, decodePixels and createPngImage. Drawing runs drawModule, then drawAttachments,
 * then drawAttachment, which either recurses into a nested frame or ends in drawFrame using the
 * images of currentPalette. pixelBuffer, pngOutput, the CRC table and the last-header cache are
 * static and shared by every instance, so two image builds running at once would overwrite each
 * other's bytes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵表
 */
public final class SpriteSheet {
    /**
     * 缓冲区
     */
    public static byte[] pixelBuffer = new byte[10240];
    /**
     * 尺寸数据
     */
    public byte[] sizes;
    /**
     * 标志缓存
     */
    public byte[] moduleFlags;
    /**
     * 附件数据1
     */
    public byte[] attBoxCounts;
    /**
     * 附件数据2
     */
    public short[] attBoxOffsets;
    /**
     * 盒子数据
     */
    public byte[] boxData;
    /**
     * 附件数据3
     */
    public byte[] attBoxData;
    /**
     * 模块类型
     */
    public byte[] moduleTypes;
    /**
     * 开始
     */
    public short[] moduleStarts;
    /**
     * 数据
     */
    public byte[] moduleData;
    /**
     * bits
     */
    public int bitMask;
    /**
     * Number of low bits of a run byte that hold the palette index under encoding 0x64F0; load
     * computes it together with bitMask from the colour count.
     */
    public int bitShift;
    /**
     * 调色板
     */
    public int[][] palettes;
    /*
     * 调色板数量
     */
    public int paletteCount;
    /**
     * 调色板索引
     */
    public int currentPalette;
    /**
     * 编码信息
     */
    public short encoding;
    /**
     * 像素数组
     */
    public byte[] pixelData;
    /**
     * 每个模块像素数据的偏移量
     */
    public short[] rowOffsets;
    /**
     * 图象数组
     */
    public Image[][][] images;
    /**
     * 格式标志
     */
    public int formatFlags;
    /**
     * 普通变换
     */
    public static int normalTransform = 0;
    /**
     * 翻转变换
     */
    public static int mirrorTransform = 2;
    /**
     * 调色板颜色数
     */
    public static int paletteColors;
    /**
     * 调色板数据
     */
    public static byte[] paletteData;
    /**
     * 为1时所有模块都生成翻转图象
     */
    public byte mode = 0;
    /**
     * 是否翻转
     */
    public static boolean alignRight = false;
    /**
     * PNG模板数据
     */
    public static final byte[] pngTemplate;
    static {
         // The chunk-type names sit at offsets 0, 4, 8, 12 and 16, and writeChunk receives those
         // offsets as headerIndex. createPngImage copies the other fixed runs from offsets 0x14,
         // 0x19 and 0x21, so reordering this table breaks those offsets.
         pngTemplate = new byte[] {
               73,72,68,82,   // IHDR
               80,76,84,69,   // PLTE
               116,82,78,83,  // tRNS
               73,68,65,84,   // IDAT
               73,69,78,68,   // IEND
               8,3,0,0,0,
               -119,80,78,71,13,10,
               26,10,0,0,0,
               0,73,69,78,68,-82,
               66,96,-126
        };
    }
    /**
     * PNG输出缓冲区
     */
    public static byte[] pngOutput = new byte[10240];
    /**
     * 输出位置
     */
    public static int outPos;
    /**
     * 块开始位置
     */
    public static int chunkStart;
    /**
     * 上一次宽度和高度
     */
    public static int lastWidth;
    /**
     * Together with lastPalette, lastWidth and lastHeight decide whether createPngImage may keep
     * the signature and IHDR bytes already in pngOutput.
     */
    public static int lastHeight;
    /**
     * Once a palette has been written, holds the byte count to skip when the next image uses the
     * same palette. For example, 16 colours with tRNS take 12+48 plus 12+16 = 88 bytes.
     */
    public static int paletteOffset;
    /**
     * Built lazily by initCrcTable on the first createPngImage call and then kept for all
     * instances.
     */
    public static int[] crcTable = null;
    /**
     * Compared by reference, so a different array holding equal colours still causes PLTE and tRNS
     * to be rewritten.
     */
    public static int[] lastPalette;

    /**
     * 加载数据
     * 
     * @param dataM 模块数据
     * @param mIndex 数据起始偏移
     */
    public final void load(byte[]dataM, int mIndex){
        // Any exception while parsing is swallowed; fields parsed before it stay set and later
        // ones keep their old values.
        try {
            System.gc();
            // Cursor through dataM. Sections are read strictly in order, so a size mismatch in any
            // one of them shifts every later section.
            int mOffset =mIndex;
            short nItem = 0;
            
            // The two bytes at mIndex are skipped unread.
            mOffset+=2;
            // Bit 0x02 selects 4-byte size entries, bit 0x20000000 the single embedded-PNG sheet,
            // and bit 0x01000000 the per-module palette pixel data.
            formatFlags = MainCanvas.readInt(dataM, mOffset);
            mOffset+=4;
            //读取图象尺寸数据
            short moduleCount = MainCanvas.readShort(dataM, mOffset);
            mOffset+=2;
            if (moduleCount > 0) {
                // With bit 0x02 each module has four bytes, which drawFrame reads as source x,
                // source y, width and height; otherwise each module has two bytes, width and
                // height. For example, 10 modules take 40 or 20 bytes.
                if ((formatFlags & 0x02) != 0) {
                    sizes = new byte[moduleCount << 2];
                } else {
                    sizes = new byte[moduleCount << 1];
                }
                // One flag per module; the value 1 makes renderPalette also build a mirrored
                // image.
                moduleFlags = new byte[moduleCount];
                System.arraycopy(dataM, mOffset, sizes, 0, sizes.length);
                mOffset += sizes.length;
            }
            
            //读取附件区域大小数据
            nItem = MainCanvas.readShort(dataM, mOffset);
            mOffset+=2;
            if (nItem > 0) {
                // Four bytes per attachment entry: low 8 bits of an index, signed dx, signed dy,
                // and a flag byte.
                attBoxData = new byte[nItem << 2];
                System.arraycopy(dataM, mOffset, attBoxData, 0, attBoxData.length);
                for (int i = 0; i < attBoxData.length>>2; i++) {
                    int mId;
                    // An entry whose flag byte is exactly 1 marks the module named by its first
                    // byte for mirroring. The catch ignores indexes past the end of moduleFlags.
                    if ((mId = attBoxData[i * 4]) >= 0 && mId < sizes.length) {
                        try {
                            if(attBoxData[i * 4 + 3]==1){
                                moduleFlags[ mId] = 1;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                mOffset += attBoxData.length;
            }
            
            //读取附件盒子数据
            nItem = MainCanvas.readShort(dataM, mOffset);
            mOffset+=2;
            if (nItem > 0) {
                // Each frame record is four bytes: an attachment count, one skipped byte, and a
                // short offset counted in 4-byte entries of attBoxData.
                attBoxCounts = new byte[nItem];
                attBoxOffsets = new short[nItem];
                for (int i = 0; i < nItem; i++) {
                    attBoxCounts[i] = dataM[mOffset++];
                    mOffset++;
                    
                    attBoxOffsets[i] = MainCanvas.readShort(dataM, mOffset);
                    mOffset+=2;
                }
                // One 4-byte box per frame (signed x, signed y, width, height), which computeBox
                // reads at boxType<<2.
                int boxBytes = nItem << 2;
                boxData = new byte[boxBytes];
                for (int j = 0; j < boxBytes; j++) {
                    boxData[j] = dataM[mOffset++];
                }
            }
            
            //读取模块数据
            nItem = MainCanvas.readShort(dataM, mOffset);
            mOffset+=2;
            if (nItem > 0) {
                // Five bytes per frame entry. Byte 0 holds the low 8 bits of a frame index, byte 1
                // a parameter, bytes 2 and 3 signed x and y offsets. In byte 4 the top two bits
                // supply index bits 8–9 and the low nibble is XORed into the drawing flags.
                moduleData = new byte[nItem * 5];
                System.arraycopy(dataM, mOffset, moduleData, 0, moduleData.length);
                mOffset += moduleData.length;
            }
            
            //读取动画小段结构
            nItem = MainCanvas.readShort(dataM, mOffset);
            mOffset+=2;
            if (nItem > 0) {
                // Sequence table: an entry of type 0 carries no start field, so it consumes one
                // byte and keeps start 0.
                moduleTypes = new byte[nItem];
                moduleStarts = new short[nItem];
                for (int i = 0; i < nItem; i++) {
                    //动画小段类型
                    moduleTypes[i] = dataM[mOffset++];
                    //动画小段起始模块
                    if (moduleTypes[i] != 0) {
                        moduleStarts[i] = MainCanvas.readShort(dataM, mOffset);
                        mOffset+=2;
                    }
                }
            }
            // With no modules the tables stay loaded but no pixel data or images are built.
            if (moduleCount <= 0) {
                System.gc();
                return;
            }
            int pal=0;
            if ((this.formatFlags & 0x20000000) != 0) {
                
                // Two-byte little-endian length of the embedded PNG, which is copied whole into
                // pixelData.
                int png_size = (dataM[mOffset++] & 0xFF) + ((dataM[mOffset++] & 0xFF) << 8);
               
                System.out.println("png size = "+png_size);
                pixelData = new byte[png_size];
                System.arraycopy(dataM, mOffset, this.pixelData, 0, png_size);
                mOffset+=png_size;
               
                this.paletteCount = (dataM[mOffset++] & 0xFF);
               
                System.out.println("_palettes = "+this.paletteCount);
                if (this.images == null) {
                    // Allocated only when null, so a later load keeps the outer array sized by the
                    // first one.
                    this.images = new Image[this.paletteCount][][];
                }
                // A single byte cannot hold 256, so a stored count of 0 stands for 256 colours.
                paletteColors = dataM[mOffset++] & 0xFF;
                if (paletteColors == 0) {
                    paletteColors = 256;
                }
                System.out.println("colors = "+paletteColors);
                palettes = new int[this.paletteCount][];
                
                // For n colours a palette record holds 3n RGB bytes plus the PLTE CRC, then n
                // alpha bytes plus the tRNS CRC. With n=16 this gives trans_size 20 and pal_size
                // 72.
                int trans_size = (paletteColors + 5 - 1);
                int pal_size = paletteColors * 3 + 4 + paletteColors + 4;
              
                System.out.println("pal_size = "+pal_size);
                paletteData = new byte[this.paletteCount * pal_size];
                // All palette records are copied into the static paletteData, but only palette 0
                // (pal stays 0) is spliced into the PNG below.
                System.arraycopy(dataM, mOffset, paletteData, 0, (this.paletteCount * pal_size));
               
                System.out.println("...read pal data");

                if (this.images[pal] == null) {
                    // Only the slot images[0][0][0] is filled here. The mirrored slot
                    // images[0][0][1] stays empty, so drawFrame skips mirrored modules.
                    this.images[pal] = new Image[4][];
                    this.images[pal][0] = new Image[2];
                }
                // plt = 3n+4 covers the PLTE data and its CRC. Offset 41 is 8 signature bytes,
                // plus 25 for the IHDR chunk, plus the 8 length and type bytes of PLTE. The
                // embedded PNG must already contain chunks of exactly these sizes at these places.
                int plt = pal_size-trans_size;
                
                // 把调色板和透明数据写入PNG数据中
                System.arraycopy(paletteData, pal * (plt+trans_size), this.pixelData, 41, plt);
                
                // The tRNS data starts plt+8 bytes after offset 41: past the PLTE data and CRC,
                // then the tRNS length and type.
                System.arraycopy(paletteData, pal * (plt+trans_size)+plt, this.pixelData, 41+plt+8, trans_size);

                // The whole sheet becomes images[0][0][0], and drawFrame cuts each module out of
                // it using the 4-byte size entries.
                this.images[pal][0][0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
  
            } else  if ((this.formatFlags & 0x01000000) != 0){
                // The value -30584 reads each colour as a 4-byte int; 17476 reads 2-byte colours
                // and widens them below.
                short paletteFormat = MainCanvas.readShort(dataM, mOffset);
                mOffset+=2;
              
                //读取调色版信息
                this.paletteCount = dataM[mOffset++] & 0xFF;
                int colors = dataM[mOffset++] & 0xFF;

                // Fixed at 8 slots whatever paletteCount is, so paletteCount must not exceed 8.
                palettes = new int[8][];
                
                for (int p = 0; p < this.paletteCount; p++) {
                    palettes[p] = new int[colors];
                    switch (paletteFormat) {
                        case -30584:
                            for (int k = 0; k < colors; k++) {
                                palettes[p][k] = MainCanvas.readInt(dataM, mOffset);
                                mOffset+=4;
                            }
                            break;
                        case 17476:
                            // ARGB4444 展开为 ARGB8888
                            for (int k = 0; k < colors; k++) {
                                short argb4444 = MainCanvas.readShort(dataM, mOffset);
                                mOffset+=2;
                                // Each 4-bit channel is copied into both nibbles of its byte. For
                                // example, 0xF80C becomes 0xFF8800CC.
                                palettes[p][k] = ((argb4444 & 61440) << 16) | ((argb4444 & 61440) << 12) | ((argb4444 & 3840) << 12) | ((argb4444 & 3840) << 8) | ((argb4444 & 240) << 8) | ((argb4444 & 240) << 4) | ((argb4444 & 15) << 4) | (argb4444 & 15);
                            }
                            break;
                    }
                }

                //读取像素编码
                encoding = MainCanvas.readShort(dataM, mOffset);
                mOffset+=2;
                // Derives the mask and shift from the colour count. 16 colours: 15 needs 4 shifts,
                // giving bitMask 15 and bitShift 4. 5 colours: 4 needs 3 shifts, giving bitMask 7
                // and bitShift 3.
                if (encoding == 0x64F0) {
                    // 根据颜色数计算位掩码和位移
                    colors--;
                    bitMask = 1;
                    bitShift = 0;
                    while (colors != 0) {
                        colors >>= 1;
                        bitMask <<= 1;
                        bitShift++;
                    }
                    bitMask--;
                }

                if (moduleCount > 0) {
                    this.rowOffsets = new short[moduleCount];

                    // The first pass only measures: it reads each block length, records the
                    // block's start in rowOffsets and skips the data. The second pass copies the
                    // blocks. Offsets are stored as shorts and read with &0xFFFF, so the total
                    // must stay below 65536.
                    int totalItemsDataSize = 0, mOffset2=mOffset;
                    for (int idx = 0; idx < moduleCount; idx++)
                    {
                        //读取每个数据块的长度
                        int n = MainCanvas.readShort(dataM, mOffset2);
                        mOffset2+=2;
               
                        this.rowOffsets[idx] = (short) totalItemsDataSize;
                       
                        mOffset2+=n;
                        totalItemsDataSize += n;
                    }
                   
                    this.pixelData = new byte[totalItemsDataSize];
                    for (int idx = 0; idx < moduleCount; idx++) {
                        //读取每个数据块的长度
                        int n2 = MainCanvas.readShort(dataM, mOffset);
                        mOffset+=2;
                        System.arraycopy(dataM, mOffset, this.pixelData, rowOffsets[idx]&0xFFFF, n2);
                        mOffset+=n2;
                    }
                    
                    // Prebuilds every module image for every palette, so drawing later only looks
                    // images up.
                    for ( pal = 0; pal < paletteCount; ++pal )
                    {
                        renderPalette(pal, 0, moduleCount-1, -1);
                    }
                }
                System.gc();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 释放资源
     */
    public final void release() {
        // Drops each palette's per-module image pairs so the Images can be collected. The static
        // buffers such as pngOutput and paletteData are not touched.
        if ( images != null) {
            for (int i = 0; i <  images.length; i++) {
                if ( images[i] != null) {
                    for (int j = 0; j <  images[i].length; j++) {
                         images[i][j] = null;
                    }
                }
            }
        }
        System.gc();
        this.moduleData = null;
        this.moduleStarts = null;
        this.moduleTypes = null;
        this.attBoxData = null;
        this.attBoxOffsets = null;
        this.attBoxCounts = null;
        this.boxData = null;
        this.sizes = null;
        this.pixelData = null;
        this.rowOffsets = null;
        this.palettes = null;
        System.gc();
    }

    /**
     * 取得模块图象
     * @param idx 模块索引
     * @param mode 模式
     * @return 图象
     */
    public final Image getModuleImage(int idx, int mode) {
        // Reads a two-byte size entry and returns null for zero width or height. Otherwise it
        // decodes into the shared pixelBuffer and wraps it as a PNG coloured by
        // palettes[currentPalette], so callers set currentPalette first; mode 1 mirrors every row.
        int w, h;
        int ptr = idx << 1;
        w = sizes[ptr++] & 0xFF;
        h = sizes[ptr] & 0xFF;
        if (w <= 0 || h <= 0) {
            return null;
        }
        this.decodePixels(idx);
        return createPngImage(palettes[currentPalette], pixelBuffer, w, h, mode);
    }

    /**
     * 渲染特定调色板
     * @param pal 调色板索引
     * @param mStart 开始模块索引
     * @param mEnd 结束模块索引
     * @param pal_temp 复制来源调色板, 小于0时重新解码
     */
    public final void renderPalette(int pal, int mStart, int mEnd, int pal_temp) {
        if (sizes == null) {
            return;
        }
        // The range mStart..mEnd is inclusive; -1 or a too-large end clamps to the last module.
        // For example, a 40-byte sizes array clamps to 19.
        if (mEnd == -1 || mEnd > (sizes.length >> 1) - 1) {
            mEnd = (sizes.length >> 1) - 1;
        }
        
        // Sized by paletteCount, so pal must be below it.
        if (images == null) {
            images = new Image[paletteCount][][];
        }
        
        if (images[pal] == null) {
            // One row per module: slot 0 holds the normal image, slot 1 the mirrored one.
            images[pal] = new Image[sizes.length >> 1][2];
        }
        
        int mTemp = this.currentPalette;
        if (pal_temp >= 0) {
            // Copies array references, so both palettes then share the same Image pair arrays and
            // a later change to one row shows in both.
            for (int i = mStart; i <= mEnd; i++) {
                images[pal][i] = images[pal_temp][i];
            }
        } else {
            for (int i = mStart; i <= mEnd; i++) {
                // An exception for one module is swallowed and the loop continues with the next
                // module.
                try {
                    // Set inside the loop because getModuleImage reads currentPalette. The
                    // caller's value saved in mTemp is restored afterwards.
                    currentPalette = pal;
                    images[pal][i][0] = getModuleImage(i, 0);
                    // The mirrored copy is built only when mode is 1 or load flagged the module;
                    // otherwise slot 1 is null and drawFrame falls back to slot 0.
                    if (mode == 1 || this.moduleFlags[i] == 1) {
                        images[pal][i][1] = getModuleImage(i, 1);
                    } else {
                        images[pal][i][1] = null;
                    }
                    
                } catch (Exception e) {
                }
            }
        }
        currentPalette = mTemp;
    }

    /**
     * 取得模块参数
     * @param s_idx 开始索引
     * @param p_idx 参数索引
     * @return 参数
     */
    public final int getModuleParam(int s_idx, int p_idx) {
        // Reads byte 1 of the frame entry at moduleStarts[s_idx]+p_idx as an unsigned value from 0
        // to 255.
        return moduleData[(moduleStarts[s_idx] + p_idx) * 5 + 1] & 0xFF;
    }

    /**
     * 取得模块索引
     * @param s_idx 开始索引
     * @return 模块索引
     */
    public final int getModuleType(int s_idx) {
        // Returns the sequence type byte as an unsigned value.
        return moduleTypes[s_idx] & 0xFF;
    }

    /**
     * 取得附加点
     * @param result 结果
     * @param s_idx 开始索引
     * @param f_idx 帧索引
     * @param x 绘制点x
     * @param y 绘制点y
     * @param m 模块序号
     * @param a_idx 附加序号
     * @param flags 标志
     */
    public final void getAttachPoints(int[] result, int s_idx, int f_idx, int x, int y, int m, int a_idx, int flags) {
        // result becomes {left, top, right, bottom}. x, y and result are in fixed point with 8
        // fraction bits (pixels << 8), and all four stay -1 when no box is found.
        result[3] = -1;
        result[2] = -1;
        result[1] = -1;
        result[0] = -1;
        int startAddr = (moduleStarts[s_idx] + f_idx) * 5;
        // Frame index from 8 low bits plus bits 6–7 of byte 4. For example, byte 0 = 5 and byte 4
        // = 0x40 give 5 | 0x100 = 261.
        int f_idx2 = (moduleData[startAddr] & 0xFF) | ((moduleData[startAddr + 4] & 0xC0) << 2);
        // Flag bit 0 mirrors horizontally, so x offsets are subtracted instead of added; y offsets
        // never flip.
        if ((flags & 1) != 0) {
            x -= moduleData[startAddr + 2] << 8;
        } else {
            x += moduleData[startAddr + 2] << 8;
        }
        y += moduleData[startAddr + 3] << 8;
        int offset = attBoxOffsets[f_idx2];
        // An a_idx beyond the frame's attachment count prints an error and leaves result at -1.
        if (a_idx > attBoxCounts[f_idx2] - 1) {
            System.out.println("ERROR: attbox index out of range");
            return;
        }
        int ptr = (offset + a_idx) << 2;
        int module;
        // Only an attachment whose index is below m produces a box; otherwise result stays -1.
        if ((( module = (attBoxData[ptr] & 0xFF)) < m)) {
            if ((flags & 1) != 0) {
                x -= attBoxData[ptr + 1] << 8;
            } else {
                x += attBoxData[ptr + 1] << 8;
            }
            y += attBoxData[ptr + 2] << 8;
            computeBoxFromTable(result, module, x, y, flags);
        }
    }

    /**
     * 取得绘制模块所占的位图区域
     * @param result 结果
     * @param s_idx 开始索引
     * @param f_idx 帧索引
     * @param x 绘制点x
     * @param y 绘制点y
     * @param m 模块序号
     * @param a_idx 附加序号
     * @param align 对齐
     */
    public final void getModuleBounds(int[] result, int s_idx, int f_idx, int x, int y, int m, int a_idx, int align) {
        // When bit 32 of m is set, the entry's offsets shift a_idx and align (whole pixels, with x
        // mirrored by bit 0). The entry's low nibble is XORed into the flags before the frame's
        // box is computed.
        int startAddr = (moduleStarts[s_idx] + f_idx) * 5;
        int e_cnt2 = moduleData[startAddr] & 0xFF;
        int boxType = e_cnt2 | ((moduleData[startAddr + 4] & 0xC0) << 2);
        if ((m & 32) != 0) {
            if ((m & 1) != 0) {
                a_idx += moduleData[startAddr + 2];
            } else {
                a_idx -= moduleData[startAddr + 2];
            }
            align -= moduleData[startAddr + 3];
        }
        computeBox(result, boxType, x, y, m ^ (moduleData[startAddr + 4] & 0xF), a_idx, align);
    }

    /**
     * 计算盒子区域
     * @param r_box 盒子
     * @param boxType 盒子类型
     * @param sx 盒子的位置x
     * @param sy 盒子的位置y
     * @param m 模块序号
     * @param align 偏移x
     * @param y 偏移y
     */
    private void computeBox(int[] r_box, int boxType, int sx, int sy, int m, int align, int y) {
        // Box fields are signed x, signed y, width and height. With align=0 and y=0, a box with
        // x=-2 and w=8 gives ox=2 and spans sx-512 to sx+1536. Mirrored it gives ox=6 and spans
        // sx-1536 to sx+512, a reflection about sx.
        int ptr = boxType << 2;
        byte x = boxData[ptr++];
        byte align2 = boxData[ptr++];
        int w = boxData[ptr++] & 0xFF;
        int h = boxData[ptr] & 0xFF;
        int ox;
        if ((m & 1) != 0) {
            ox = align + (x + w);
        } else {
            ox = align - x;
        }
        
        int oy = y - align2;
        r_box[0] = sx - (ox << 8);
        r_box[1] = sy - (oy << 8);
        r_box[2] = r_box[0] + (w << 8);
        r_box[3] = r_box[1] + (h << 8);
    }

    /**
     * 根据查找表计算区域
     * @param r_box 盒子
     * @param i 盒子尺寸所在地址
     * @param x 盒子的位置x
     * @param y 盒子的位置y
     * @param m 模块序号
     */
    private void computeBoxFromTable(int[] r_box, int i, int x, int y, int m) {
        // Uses bytes 2 and 3 of a 4-byte size entry as width and height, so it expects the layout
        // chosen by formatFlags bit 0x02. A mirrored box extends left from x.
        int ptr = i << 2;
        int w = (sizes[ptr + 2] & 0xFF) << 8;
        int h = (sizes[ptr + 3] & 0xFF) << 8;
        if ((m & 1) != 0) {
            r_box[0] = x - w;
            r_box[2] = x;
        } else {
            r_box[0] = x;
            r_box[2] = x + w;
        }
        r_box[1] = y;
        r_box[3] = y + h;
    }

    /**
     * 绘制模块
     * @param g 显示器
     * @param s_idx 开始索引
     * @param f_idx 帧索引
     * @param x 绘制点x
     * @param y 绘制点y
     * @param m 模块序号
     * @param a_idx 附加序号
     * @param align 对齐
     */
    public final void drawModule(Graphics g, int s_idx, int f_idx, int x, int y, int m, int a_idx, int align) {
        // Combines the same 10-bit frame index as getAttachPoints. Here coordinates are whole
        // pixels, not shifted by 8.
        int startAddr = (moduleStarts[s_idx] + f_idx) * 5;
        int e_cnt = moduleData[startAddr] & 0xFF;
        int frame = e_cnt | ((moduleData[startAddr + 4] & 0xC0) << 2);
        if ((m & 32) != 0) {
            if ((m & 1) != 0) {
                a_idx += moduleData[startAddr + 2];
            } else {
                a_idx -= moduleData[startAddr + 2];
            }
            align -= moduleData[startAddr + 3];
        }
        // The origin moves by a_idx and align, which hold the entry's offsets when bit 32 was set.
        drawAttachments(g, frame, x - a_idx, y - align, m ^ (moduleData[startAddr + 4] & 0xF), a_idx, align);
    }

    /**
     * 绘制附件
     * @param g 显示器
     * @param f_idx 帧索引
     * @param x 绘制点x
     * @param y 绘制点y
     * @param m 模块序号
     * @param sx 盒子的位置x
     * @param align 对齐
     */
    public final void drawAttachments(Graphics g, int f_idx, int x, int y, int m, int sx, int align) {
        // Entries are drawn in table order, so later attachments paint over earlier ones.
        int count = attBoxCounts[f_idx] & 0xFF;
        for (int i = 0; i < count; i++) {
            drawAttachment(g, f_idx, i, x, y, m, sx, align);
        }
    }

    /**
     * 绘制附件
     * @param g 显示器
     * @param a_type 附件类型
     * @param a_idx 附件序号
     * @param x 绘制点x
     * @param y 绘制点y
     * @param m 模块序号
     * @param sx 盒子的位置x
     * @param align 对齐
     */
    private void drawAttachment(Graphics g, int a_type, int a_idx, int x, int y, int m, int sx, int align) {
        // Entry offset counts 4-byte records from the frame's start; bits 6–7 of the flag byte
        // become bits 8–9 of the target index.
        int ptr = (attBoxOffsets[a_type] + a_idx) << 2;
        int f_idx2 = attBoxData[ptr + 3] & 0xFF;
        int index = (attBoxData[ptr + 0] & 0xFF) | ((f_idx2 & 0xC0) << 2);
        if ((m & 1) != 0) {
            x -= attBoxData[ptr + 1];
            if ((formatFlags & 0x20000000) == 0) {
                // Mirrored drawing outside the embedded-PNG format sets the shared static
                // alignRight.
                alignRight = true;
            }
        } else {
            x += attBoxData[ptr + 1];
        }
        y += attBoxData[ptr + 2];
        // Flag bit 0x10 makes the index name another frame, whose attachments are drawn with the
        // combined flags. There is no depth limit, so a frame that reaches itself recurses until
        // the stack overflows.
        if ((f_idx2 & 0x10) != 0) {
            drawAttachments(g, index, x, y, m ^ (f_idx2 & 0xF), sx, align);
            return;
        }
        // With 4-byte sizes and mirroring, x moves left by the module width so the mirrored module
        // ends at the attachment point.
        if ((formatFlags & 0x02) != 0 && (m & 1) != 0) {
            x -= sizes[(index << 2) + 2] & 0xFF;
        }
        drawFrame(g, index, x, y, m ^ (f_idx2 & 0xF));
    }

    /**
     * 绘制帧
     * @param g 显示器
     * @param f_idx 帧索引
     * @param x 绘制点x
     * @param y 绘制点y
     * @param m 模块序号
     */
    public final void drawFrame(Graphics g, int f_idx, int x, int y, int m) {
        // Defaults to the two-byte size layout. For the embedded-PNG format it rereads bytes 2 and
        // 3 of a 4-byte entry, and ptr then points at that entry's source x and y.
        int ptr = f_idx << 1;
        int imageSize_w = sizes[ptr + 0] & 0xFF;
        int imageSize_h = sizes[ptr + 1] & 0xFF;
        if ((formatFlags & 0x20000000) != 0) {
            ptr = f_idx << 2;
            imageSize_w = sizes[ptr + 2] & 0xFF;
            imageSize_h = sizes[ptr + 3] & 0xFF;
        }
        if (imageSize_w > 0 && imageSize_h > 0) {
            Image image = null;
            if (images != null) {
                // A currentPalette with no built images draws nothing.
                if (currentPalette < images.length && images[currentPalette] != null) {
                    if ((formatFlags & 0x20000000) != 0) {
                        if ((m & 1) != 0) {
                            image = images[currentPalette][0][1];
                        } else {
                            image = images[currentPalette][0][0];
                        }
                        if(image==null){
                            return;
                        }
                        // m is passed through as the transform; the mirrored slot it may select is
                        // left empty by load.
                        MainCanvas.drawImageRegion(g, image, sizes[ptr + 0] & 0xFF, sizes[ptr + 1] & 0xFF, imageSize_w, imageSize_h, m, x, y, MainCanvas.renderPass);
                        return;

                    }
                    else
                    if ((m & 1) != 0 && images[currentPalette][f_idx][1] != null) {
                        image = images[currentPalette][f_idx][1];
                    } else {
                        image = images[currentPalette][f_idx][0];
                    }
                }
            }
            if (image == null) {
                return;
            }
            
            int width = image.getWidth();
            int height = image.getHeight();
            // The values 0 and 2 equal MIDP Sprite.TRANS_NONE and TRANS_MIRROR.
            int trans = normalTransform;

            if ((m & 1) != 0) {
                trans = mirrorTransform;
            }
            MainCanvas.drawImageRegion(g, image, 0, 0, width, height, trans, x, y, MainCanvas.renderPass);

        }
    }

    /**
     * 解码像素数据 被解码后的数据存储在pixelBuffer里
     * @param f_idx 模块索引
     * @return 被解码后的数据
     */
    private byte[] decodePixels(int f_idx) {
        // Writes palette indexes into the shared static pixelBuffer, so the next call overwrites
        // the result, and w*h must fit its 10240 bytes. Packed formats always finish their last
        // byte; for example, 15 pixels at 1 bit write 16 entries.
        if (pixelData == null || rowOffsets == null) {
            return null;
        }
        int imageSize = f_idx << 1;
        int w = sizes[imageSize + 0] & 0xFF;
        int h = sizes[imageSize + 1] & 0xFF;
        byte[] iofs = pixelBuffer;
        byte[] b_data = pixelData;
        int offset = rowOffsets[f_idx]&0xFFFF;
        int pos = 0;
        int total = w * h;
        int count, pixel, value;
        // shift is the number of low set bits of bitMask; for example, 15 gives 4.
        if (encoding == -1) {
            int shift = 0;
            // get bit
            while ((bitMask & (1 << shift)) != 0) {
                shift++;
            }
            for (; pos < total;) {
                pixel = b_data[offset++] & 0xFF;
                value = pixel & bitMask;
                // count is one less than the run length because the loop runs count+1 times. With
                // shift 4, byte 0x35 yields four copies of index 5.
                count = (pixel >> shift);
                while ((count--) >= 0) {
                    iofs[pos++] = (byte) value;
                }
            }
        } else if (encoding == 0x1600) {
            // Two 4-bit indexes per byte, high nibble first.
            for (; pos < total;) {
                iofs[pos++] = (byte) ((b_data[offset] >> 4) & 0xF);
                iofs[pos++] = (byte) (b_data[offset] & 0xF);
                offset++;
            }
        } else if (encoding == 0x0200) {
            for (; pos < total;) {
                // Eight 1-bit indexes per byte, most significant bit first.
                iofs[pos++] = (byte) ((b_data[offset] >> 7) & 0x01);
                iofs[pos++] = (byte) ((b_data[offset] >> 6) & 0x01);
                iofs[pos++] = (byte) ((b_data[offset] >> 5) & 0x01);
                iofs[pos++] = (byte) ((b_data[offset] >> 4) & 0x01);
                iofs[pos++] = (byte) ((b_data[offset] >> 3) & 0x01);
                iofs[pos++] = (byte) ((b_data[offset] >> 2) & 0x01);
                iofs[pos++] = (byte) ((b_data[offset] >> 1) & 0x01);
                iofs[pos++] = (byte) (b_data[offset] & 0x01);
                offset++;
            }
        } else if (encoding == 0x64F0) {
            try {
                for (; pos < total;) {
                    // Same run scheme using bitShift from load. An exception stops decoding and
                    // leaves the rest of pixelBuffer as the previous module left it.
                    pixel = b_data[offset++] & 0xFF;
                    value = pixel & bitMask;
                    count = (pixel >> bitShift);
                    while ((count--) >= 0) {
                        iofs[pos++] = (byte) value;
                    }
                }
            } catch (Exception e) {
            }
        } else if (encoding == 0x27F1) {
            for (; pos < total;) {
                // A byte with the top bit set starts a run of (low 7 bits) copies of the next
                // byte; any other byte is itself one index. For example, 0x83, 0x02 gives 2, 2, 2.
                count = b_data[offset++] & 0xFF;

                // 如果count字节的最高位(第7位)为1
                if ((count & 0x80) != 0) {
                    // 去掉最高位
                    count = (count & 0x7F);
                    // 读取值
                    pixel = b_data[offset++] & 0xFF;
                    // 输出count个值
                    while ((count--) > 0) {
                        iofs[pos++] = (byte) pixel;
                    }
                } else {
                    // 输出值
                    iofs[pos++] = (byte) count;
                }
            }
        } else if (encoding == 0x56F2) {
            for (; pos < total;) {
                // A byte with the top bit set is followed by (low 7 bits) literal indexes; any
                // other byte is a run count for the next byte. For example, 0x82, 7, 9 gives 7, 9,
                // and 0x03, 4 gives 4, 4, 4.
                count = b_data[offset++] & 0xFF;
                if ((count & 0x80) != 0) {
                    // 去掉最高位
                    count = (count & 0x7F);
                    // 输出count个值
                    while ((count--) > 0) {
                        iofs[pos++] = (byte) (b_data[offset++] & 0xFF);
                    }
                } else {
                    pixel = b_data[offset++];
                    while (count-- > 0) {
                        iofs[pos++] = (byte) pixel;
                    }
                }
            }
        } else if (encoding == 0x0400) {
            for (; pos < total;) {
                // Four 2-bit indexes per byte, highest pair first.
                iofs[pos++] = (byte) ((b_data[offset] >> 6) & 0x03);
                iofs[pos++] = (byte) ((b_data[offset] >> 4) & 0x03);
                iofs[pos++] = (byte) ((b_data[offset] >> 2) & 0x03);
                iofs[pos++] = (byte) (b_data[offset] & 0x03);
                offset++;
            }
        } else if (encoding == 0x5602) {
            for (; pos < total;) {
                // One raw index byte per pixel.
                iofs[pos++] = b_data[offset++];
            }
        }
        return iofs;
    }

    /**
     * Writes big-endian, as PNG requires for lengths, sizes and checksums, and advances outPos by
     * 4.
     */
    private static void writeInt(int v) {
        pngOutput[outPos++] = (byte) ((v >> 24) & 0xFF);
        pngOutput[outPos++] = (byte) ((v >> 16) & 0xFF);
        pngOutput[outPos++] = (byte) ((v >> 8) & 0xFF);
        pngOutput[outPos++] = (byte) (v & 0xFF);
    }

    /**
     * 创建PNG块
     * @param headerIndex 头索引
     * @param length 长度
     */
    private static void writeChunk(int headerIndex, int length) {
        // chunkStart is set after the length field, so the crc32 call the caller makes from
        // chunkStart covers the chunk type plus its data, as PNG specifies.
        writeInt(length);
        chunkStart = outPos;
        System.arraycopy(pngTemplate, headerIndex, pngOutput, outPos, 4);
        outPos += 4;
    }

    /**
     * 从像素数据创建PNG图象
     * @param palette 调色板
     * @param data 数据
     * @param w 宽度
     * @param h 高度
     * @param flip 是否水平翻转
     * @return PNG图象
     */
    private static Image createPngImage(int[] palette, byte[] data, int w, int h, int flip) {
        // Builds an 8-bit palette-indexed PNG whose pixels sit in one stored, uncompressed deflate
        // block, all in the static pngOutput. Bytes written by earlier calls are reused when the
        // cache checks allow.
        long streamAdlerSum;
        int srcPos=0, destPos=0;
        if (crcTable == null) {
            initCrcTable();
        }
        streamAdlerSum = 0;
        outPos = 0;

        // 33 = 8 signature bytes plus the 25-byte IHDR chunk (4 length, 4 type, 13 data, 4 CRC).
        if (palette == lastPalette && lastWidth == w && lastHeight == h) {
            // 尺寸和调色板相同时重用已写入的头
            outPos += 33;
        } else {
            // 写PNG签名
            System.arraycopy(pngTemplate, 0x19, pngOutput, outPos, 8);
            outPos += 8;

            // 写IHDR块的长度和类型
            writeChunk(0x00, 13);

            // 宽度和高度
            writeInt(w);
            writeInt(h);

            // 位深度(8), 色彩类型(3), 压缩方法(DEFLATE), 滤波器类型, 隔行扫描
            System.arraycopy(pngTemplate, 0x14, pngOutput, outPos, 5);
            outPos += 5;

            // 校验和IHDR块的类型 + 数据
            writeInt(crc32(pngOutput, chunkStart, outPos - chunkStart, 0));
        }

        // An unchanged palette skips paletteOffset bytes and relies on the PLTE and tRNS from the
        // previous call still being in pngOutput.
        if (palette != lastPalette) {
            paletteOffset = outPos;
            // PLTE块
            writeChunk(0x04, palette.length * 3);
            int hasTrans = 0;
            byte[] trans = new byte[palette.length];
            for (int i = 0; i < palette.length; i++) {
                int regRGB = palette[i];
                // 忽略alpha通道
                pngOutput[outPos++] = (byte) ((regRGB >> 16) & 0xFF);
                pngOutput[outPos++] = (byte) ((regRGB >> 8) & 0xFF);
                pngOutput[outPos++] = (byte) (regRGB & 0xFF);
                trans[i] = (byte) (regRGB >> 24);
                // The alpha byte read as signed is non-negative only for alpha 0–127, so tRNS is
                // written only when some entry has such an alpha.
                if (trans[i] >= 0) {
                    hasTrans = 1;
                }
            }

            // 校验和PLTE块的类型 + 数据
            writeInt(crc32(pngOutput, chunkStart, outPos - chunkStart, 0));

            if (hasTrans != 0) {
                // 写tRNS块
                writeChunk(0x08, palette.length);

                // 写tRNS数据
                System.arraycopy(trans, 0, pngOutput, outPos, trans.length);
                outPos += trans.length;

                // 校验和tRNS块的类型 + 数据
                writeInt(crc32(pngOutput, chunkStart, outPos - chunkStart, 0));
            }
            // This turns the start position into the byte length of PLTE plus the optional tRNS,
            // for reuse by the next call.
            paletteOffset = outPos - paletteOffset;
            lastPalette = palette;
        } else {
            // Lands just after the reused palette chunks, where the IDAT chunk begins.
            outPos += paletteOffset;
        }

        // 扫描线数据大小
        streamAdlerSum = h + (h * w);

        // 写IDAT块
        writeChunk(0x0C, (int) streamAdlerSum + 5 + 6);

        // 写zlib块头
        pngOutput[outPos++] = 0x78;
        pngOutput[outPos++] = (byte) 0xDA; /* default compression */
        // The bytes before the scanlines are the 2 zlib header bytes, 1 block-header byte, and LEN
        // and NLEN (4 bytes), which is 7; with the 4-byte Adler-32 after them this makes the 5+6
        // added to the IDAT length. For example, w=16 and h=8 give 136 raw bytes and an IDAT
        // length of 147.
        pngOutput[outPos++] = 0x01; /*
         * last block, stored deflate block
         */

        // 写数据大小
        pngOutput[outPos++] = (byte) streamAdlerSum;
        // LEN is little-endian as deflate requires. A single stored block holds at most 65535
        // bytes, and pngOutput's 10240 bytes bound h*(w+1) even tighter.
        pngOutput[outPos++] = (byte) (streamAdlerSum >>> 8);

        // 写补码数据大小
        streamAdlerSum ^= 0xFFFF;
        pngOutput[outPos++] = (byte) streamAdlerSum;
        pngOutput[outPos++] = (byte) (streamAdlerSum >>> 8);
        // XORing a second time restores the raw length, which the adler32 call below needs.
        streamAdlerSum ^= 0xFFFF;

        // 未压缩数据的起始位置
        destPos = outPos;

        // 写扫描线的数据
        // 没有压缩
        switch (flip) {
            // Every row starts with filter byte 0 (None), and data is read row-major with w
            // indexes per row.
            case 0:// no mirror
                for (int j = 0; j < h; j++) {
                    // 单个filter byte为0
                    pngOutput[outPos++] = 0;
                   try{ System.arraycopy(data, srcPos, pngOutput, outPos, w);}catch(Exception e){
                   }
                    outPos += w;
                    srcPos += w;
                }
                break;
            case 1:
                for (int j = 0; j < h; j++) {
                    // endIdx starts one past the end of row j and counts down, writing the row
                    // reversed.
                    int endIdx = (j + 1) * w;
                    // 单个filter byte为0
                    pngOutput[outPos++] = 0;
                    // mirror it
                    for (int i = 0; i < w; i++) {
                        pngOutput[outPos++] = data[--endIdx];
                    }
                }
                break;
        }

        // 校验和未压缩数据
        // 只有未压缩数据是 Adler32 校验
        lastWidth = w;
        // The cache is updated here, so the next call with the same size and palette array skips
        // the header.
        lastHeight = h;
        // Adler-32 covers only the raw scanlines, filter bytes included, and not the zlib or block
        // headers.
        streamAdlerSum = adler32(1L, pngOutput, destPos, (int) streamAdlerSum);

        // 写ADLER-32校验和
        writeInt((int) streamAdlerSum);

        // 校验和IDAT区块的类型 + 数据 (不只未压缩数据)
        writeInt(crc32(pngOutput, chunkStart, outPos - chunkStart, 0));

        // 写IEND
        System.arraycopy(pngTemplate, 0x21, pngOutput, outPos, 12);
        // The image spans outPos bytes. For example, 16x8 pixels with a 16-colour palette and tRNS
        // total 33+88+159+12 = 292.
        outPos += 12;
        return Image.createImage(pngOutput, 0, outPos);
    }

    /**
     * 计算CRC32
     * @param b_data 原数据
     * @param offset 偏移量
     * @param l 长度
     * @param crc 校验码
     * @return CRC32值
     */
    private static int crc32(byte[] b_data, int offset, int l, int crc) {
        // Standard table-driven CRC-32. Passing 0 as crc starts a fresh checksum; a previous
        // result could be passed to continue one.
        int result = ~crc;
        while ((l--) != 0) {
            result = crcTable[(result ^ b_data[offset++]) & 0xFF] ^ (result >>> 8);
        }
        return ~result;
    }

    /**
     * 计算Adler32
     * @param adler Adler32初值
     * @param b_data 原数据
     * @param offset 偏移量
     * @param length 长度
     * @return Adler32值
     */
    private static long adler32(long adler, byte[] b_data, int offset, int length) {
        // Standard Adler-32 started from 1. Reducing modulo 65521 after every byte keeps a and b
        // below 65521.
        long a = adler & 0xFFFF;
        long b = (adler >> 16) & 0xFFFF;

        while ((length--) > 0) {
            a += (b_data[offset++] & 0xFF);
            b += a;
            a = (a % 65521);
            b = (b % 65521);
        }

        return (b << 16) | a;
    }

    /**
     * 初始化CRC表
     * @return 是否成功
     */
    private static boolean initCrcTable() {
        // Returns false without rebuilding when the table already exists.
        if (crcTable != null) {
            return false;
        }
        crcTable = new int[256];
        int n, k, c;
        for (n = 0; n < 256; n++) {
            c = n;
            for (k = 8; k > 0; k--) {
                if ((c & 1) == 1) {
                    // 0xEDB88320 is the bit-reflected CRC-32 polynomial used by PNG and zlib.
                    c = (int) ((c >>> 1) ^ 0xEDB88320L);
                } else {
                    c = (c >>> 1);
                }
            }
            crcTable[n] = c;
        }

        return true;
    }
}
