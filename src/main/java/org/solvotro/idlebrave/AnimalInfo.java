/*
 * Holds one farm animal sprite. The constructor picks a drawable by type, decodes it without
 * density scaling, and places the animal at a random fractional position chosen by its number and
 * block, with a random facing and starting frame. destX, destY, scrnWidth and scrnHeight are not
 * set here.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class AnimalInfo{
	int block;
	double currX;
	double currY;
	int direction;
	int spriteId;
	int destX;
	int destY;
	int currFrame;
	int scrnWidth;
	int scrnHeight;
	Bitmap bitmap;
	public AnimalInfo(String type, int block, int number, Context context){
		
		this.block = block;
		if(type.equals("horse")){
			spriteId = R.drawable.farm_horse;
		}
		else if(type.equals("cow")){
			spriteId = R.drawable.farm_cow;
		}
		else if(type.equals("pig")){
			spriteId = R.drawable.farm_pig;
		}
		else if(type.equals("sheep")){
			spriteId = R.drawable.farm_sheep;
		}
		
		//讀取圖片資源
		BitmapFactory.Options options;
		options = new BitmapFactory.Options();
		// With scaling off, the bitmap keeps its pixel size on every screen density.
		options.inScaled = false;			
		bitmap = BitmapFactory.decodeResource(context.getResources(), spriteId, options);

		//動物初始位置
		if((number%3)==0){
			currX = 0.01 + Math.random()*0.26;
		}
		else if((number%3)==1){
			currX = 0.28 + Math.random()*0.26;
		}
		else if((number%3)==2){
			currX = 0.55 + Math.random()*0.26;
		}
		// Each block is a row 0.25 tall, so block 2 puts y in [0.25,0.38).
		currY = Math.random()*0.13+0.25*(block-1);
		
		// direction is 0 or 1, and currFrame is 0, 1 or 2.
		direction = (int)Math.round(Math.random());
		currFrame = (int)(Math.random()*3);
	}
}
