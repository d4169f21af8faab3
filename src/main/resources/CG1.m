# 开场 (the opening): outside Wuchang, a new game starts here with the hero at 25,233
size 480 320
color 182838
image 0 /cg1.png 0 0
block 0 0 480 190
script:999{
intro(一九一一年十月，武昌。清廷腐朽，民不聊生，革命党人决意起义，推翻帝制。,zj,李青)
moveView(240,0,12)
wait(5)
moveView(0,0,12)
moveAnim(zj01.an,160,240,4,zl,dj)
startMove()
dialog(枪声已经响了，同志们都在城里等我。清兵守住了城外的街道，我得杀出一条路来！,tx.an,zj,李青,down)
setAction(zj01.an,gj1,1)
wait(5)
loadmap(map1,40,250,nopj)
}
