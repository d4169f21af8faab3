# 第二关 (the second level): inside the gate, soldiers, a rifleman and crates in the way.
# Walking into 30 warns once a game (the variable warned is saved with it); FIRE at the door of the second house (901) talks to a townsman who wants three 暗器 (task 3);
# the way on (40) opens only when every enemy is down.
size 960 320
color 504838
image 0 /map1.png 0 0
image 0 /house.png 260 40
image 0 /house.png 620 40
block 0 0 960 196
block 0 312 960 8
trigger 700 196 20 124 30
trigger 640 196 60 20 901
trigger 880 196 30 124 40
sprite xz.an xz 300 230
sprite xz.an xz 560 290
sprite tw1.an dj 400 240 level=1
sprite tw1.an dj 640 280 level=1
sprite qb.an dj 760 230 level=1
sprite ss.an dj 860 260 level=1
script:999{
dialog(城里的清兵拿着枪，小心他的子弹！,tx.an,zj,李青,down)
}
script:30{
if(warned,=,0,31)
delscript(30)
}
script:31{
alert(前面有枪兵，小心他的子弹！)
setVariable(warned,1)
delscript(30)
}
script:901{
getTaskStatus(3,rw3)
if(rw3,<,1,902)
if(rw3,=,2,903)
if(rw3,>,2,904)
dialog(暗器还不够三个，打倒清兵会掉下来的。,touxiang.an,tou3,百姓,up)
}
script:902{
dialog(壮士，清兵抢走了我家的暗器，那是我们留着起义用的。你打倒清兵的时候帮我捡回三个来，我把家里的血包都给你！,touxiang.an,tou3,百姓,up)
acceptTask(3)
}
script:903{
endTask(3)
alert(任务完成！得到50两银子和一个血包。)
}
script:904{
dialog(多谢壮士！,touxiang.an,tou3,百姓,up)
delscript(901)
}
script:40{
isKillAll(all)
if(all,=,1,41)
alert(还有清兵没有打倒！)
}
script:41{
dialog(那边有个探子，我悄悄跟上去。,tx.an,zj,李青,down)
addhp()
loadmap(map3,40,250,nopj)
}
script:700{
dialog(清兵都倒下了，往右走！,tx.an,zj,李青,down)
}
