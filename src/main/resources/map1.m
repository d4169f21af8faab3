# 第一关 (the first level): the street outside the city; the walls above y 196 block the way, and the kerb below y 312 keeps everyone on the map (a sprite at its lower edge would count as gone).
# Script 700 hands task 1 in when its kills are made (701).
# The first time (task 1 not yet taken) script 999 goes on to 998: the task and the key tutorial.
size 960 320
color 605040
image 0 /map1.png 0 0
image 0 /house.png 120 40
image 0 /house.png 440 40
image 0 /house.png 760 40
block 0 0 960 196
block 0 312 960 8
sprite db.an dj 420 250 level=1
sprite db.an dj 620 230 level=1
sprite db.an dj 820 280 level=1
script:999{
getTaskStatus(1,rw1)
if(rw1,=,0,998)
}
script:998{
acceptTask(1)
dialog(前面就是清兵，跟着提示打过去！,tx.an,zj,李青,down)
keydown(right,[教学]按住【导航键右】向前走，按两下跳跃)
keydown(fire,[教学]按【确定键】攻击，攻击中再按可以连击)
keydown(1,[教学]按【1键】【3键】【7键】施放技能，要消耗气)
keydown(9,[教学]按【9键】投掷暗器)
}
script:700{
getTaskStatus(1,rw1)
if(rw1,=,2,701)
dialog(城外的清兵都被打倒了！进城！,tx.an,zj,李青,down)
addhp()
loadmap(map2,40,250,nopj)
}
script:701{
endTask(1)
alert(任务完成！得到100两银子和两个血包。)
dialog(城外的清兵都被打倒了！进城！,tx.an,zj,李青,down)
addhp()
loadmap(map2,40,250,nopj)
}
