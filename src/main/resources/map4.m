# 第四关 (the fourth level): a guard patrols before the gate tower, bandits about; the gate at the right (100) asks first, then the guard comes onto the hero's line, runs up and is knocked down; FIRE at the inn door at the left (902) offers to save
size 960 320
color 484040
image 0 /map1.png 0 0
image 0 /house.png 840 40
image 0 /house.png 100 40
block 0 0 960 196
block 0 312 960 8
trigger 900 196 30 124 100
trigger 140 196 60 20 902
sprite tw.an zl 500 220 leftX=300 rightX=700
sprite zef.an dj 600 260 level=1
sprite zef.an dj 780 290 level=1
script:902{
save()
}
script:100{
confirm(要闯进城门楼吗？)
if(confirm,=,0,101)
}
script:101{
delscript(100)
getAnimX(tw.an,gx)
getAnimY(zj01.an,hy)
setAnimxy(tw.an,gx,hy)
moveAnim(tw.an,850,hy,16,zl,dj)
startMove()
dialog(站住！什么人？,touxiang.an,tou2,守卫,up)
setAction(zj01.an,gj1,1)
wait(4)
delAnim(tw.an)
completeTask(4)
endTask(4)
backtime(20)
addhp()
dialog(城门楼里就是他们的头领。,tx.an,zj,李青,down)
endmap(2,0)
bigmap(3,0)
}
